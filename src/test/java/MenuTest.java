/*
 * Runs every test against one started game held in the shared static d. The name-ascending method
 * order matters: each test begins where the last one left the game. For example, t01 expects the
 * title cursor on 0, t12 expects the village strip that t11 leaves, and t13 expects the help-menu
 * cursor that t12 leaves. key() is how input reaches the game; it calls the canvas's own
 * keyPressed and keyReleased and waits until the game has taken the press. t99 must stay last: it
 * ends the MIDlet and replaces d with a restarted game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus and screens, played with a player's keys on one started game, in this order: the title's
 * main menu and its entries, the new game and its intro story, Continue, the village's help menu,
 * the pause, the VS help pages, and last the exit through the end screen, again after a new start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
    static final int FIRE = GameDriver.FIRE, LEFT_SOFT = GameDriver.LEFT_SOFT, RIGHT_SOFT = GameDriver.RIGHT_SOFT;
    /**
     * Shared across tests and also read by MenuMoreGamesTest through MenuTest.d; t99 reassigns it
     * after the restart.
     */
    static GameDriver d;

    /** Starts the game, answers the sound prompt with "on" and opens the title's main menu. */
    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // Answering "on" leaves a nonzero sound level, so the title has a music player; t05 and
        // t08 read that player.
        d = GameDriver.startToMainMenu(true);
    }

    /**
     * Presses a key and holds it until the game has taken it (the menus clear pendingKey, the
     * battle menus set actionConsumed), so that a slow machine loses no press; then releases it.
     */
    static void key(int code) throws Exception {
        // Goes straight to the canvas's keyPressed by reflection rather than through the display
        // as GameDriver.press does.
        d.call("keyPressed", code);
        d.sleep(60);
        // Waits at most 3 s and stops as soon as pendingKey is 0 or actionConsumed is true. A
        // press that is never taken is still released without failing here; the assertion after
        // the call catches the lost press.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && d.getInt("pendingKey") != 0 && !d.getBool("actionConsumed");) {
            d.sleep(10);
        }
        d.call("keyReleased", code);
        d.sleep(60);
    }

    /**
     * Each repeat waits for its own press to be taken, so n calls move a cursor n steps.
     */
    static void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** The captions are set again every frame; waits for the right and left ones. */
    static void assertCaptions(String right, String left) throws Exception {
        // Polls because a frame may not have run since the last key; the assertions after the loop
        // report the values actually seen on timeout.
        long end = System.currentTimeMillis() + 3000;
        while (!(right.equals(d.get("rightCaption")) && left.equals(d.get("leftCaption")))
                && System.currentTimeMillis() < end) {
            d.sleep(10);
        }
        assertEquals(right, d.get("rightCaption"));
        assertEquals(left, d.get("leftCaption"));
    }

    /**
     * Looks only at the object's own class, not its superclasses as GameDriver's lookup does; it
     * is used to read a page's kind.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Vector<?> pages() throws Exception {
        return (Vector<?>) d.get("messageQueue");
    }

    /** Moves the main-menu cursor down to an entry and chooses it. */
    static void choose(int entry) throws Exception {
        // The entry must be one the cursor can stop on, or this loop never ends. Movement relies
        // on the wrap: from 4 to 1 the cursor goes 5, 6, 0, 1.
        while (d.getInt("cursorX") != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** In the village's menu strip, turns to a button (LEFT counts up, RIGHT down) and waits for the slide. */
    static void villageButton(int button) throws Exception {
        // Turns only while the strip is at rest (sub-state 1), and waits again after each turn.
        d.waitFor("subState", 1, 20000);
        while (d.getInt("stripIndex") != button) {
            // Six buttons in a ring: turn the shorter way.
            key((button - d.getInt("stripIndex") + 6) % 6 <= 3 ? LEFT : RIGHT);
            d.waitFor("subState", 1, 20000);
        }
    }

    /** Back to the title through the village's SAVE button and its prompt. */
    static void saveAndLeaveVillage() throws Exception {
        villageButton(5);
        key(FIRE);
        // Sub-state 5 is the save prompt; DOWN then FIRE picks its second answer.
        assertEquals(5, d.getInt("subState"));
        key(DOWN);
        key(FIRE);
        d.waitFor("screenState", 1, 20000);
        // Back on the title, FIRE opens the main menu as GameDriver.toMainMenu does.
        key(FIRE);
        assertEquals(1, d.getInt("menuMode"));
    }

    /** Pages through the village's story (sub-mode 2) to its menu strip (sub-mode 1). */
    static void endVillageStory() throws Exception {
        d.waitFor("screenState", 5, 30000);
        // Up to 80 presses, stopping as soon as the strip shows; the assertion reports it if 80 is
        // not enough.
        for (int i = 0; i < 80 && d.getInt("subState") != 1; i++) {
            key(FIRE);
        }
        assertEquals(1, d.getInt("subState"));
    }

    // ---- Rules ----

    @Test
    public void t01_mainMenuCursorWrapsAndSkipsTheHiddenEntry() throws Exception {
        assertEquals(0, d.getInt("cursorX"));
        key(UP);
        // Entries run from 0 to 6, so UP from 0 lands on 6.
        assertEquals("up from the first entry wraps to the last", 6, d.getInt("cursorX"));
        key(DOWN);
        assertEquals("down from the last entry wraps to the first", 0, d.getInt("cursorX"));
        // With allowSlotTwo false, entry 2 is skipped: DOWN twice from 0 goes 0, 1, 3. The finally
        // block restores it so t04 can still reach entry 2.
        d.set("allowSlotTwo", false);
        try {
            key(DOWN);
            key(DOWN);
            assertEquals("down skips the hidden \"more games\" entry", 3, d.getInt("cursorX"));
            key(UP);
            assertEquals("up skips it too", 1, d.getInt("cursorX"));
        } finally {
            d.set("allowSlotTwo", true);
        }
        key(UP);
        assertEquals(0, d.getInt("cursorX"));
    }

    /**
     * get returns the game's live arrays, so writing into bonus and scores changes the game
     * itself. The asserts after loadGame show that loading fills these same arrays.
     */
    @Test
    public void t02_recordStoreRoundTrip() throws Exception {
        int[] bonus = (int[]) d.get("bonusScores");
        int[][] scores = (int[][]) d.get("cellScores");
        bonus[3] = 42;
        scores[7][4] = 1234;
        // saveEnabled is stored with the game: it is false when serialized and false again after
        // loading, though it was set back to true in between.
        d.set("saveEnabled", false);
        byte[] game = (byte[]) d.call("serializeGame");
        bonus[3] = 0;
        scores[7][4] = 0;
        d.set("saveEnabled", true);
        assertTrue((Boolean) d.call("loadGame", game));
        assertEquals(42, bonus[3]);
        assertEquals(1234, scores[7][4]);
        assertFalse(d.getBool("saveEnabled"));
        // A record that cannot be read resets the game and reports false.
        assertFalse((Boolean) d.call("loadGame", new Object[] {null}));
        assertEquals(0, bonus[3]);

        // Kept so that the sound level can be restored before later tests.
        int level = d.getInt("soundLevel");
        d.set("soundLevel", 2);
        scores[0][0] = 77;
        // Options hold the sound level and the cell scores, as the asserts after loadOptions show.
        byte[] options = (byte[]) d.call("serializeOptions");
        d.set("soundLevel", 5);
        scores[0][0] = 0;
        d.call("loadOptions", options);
        assertEquals(2, d.getInt("soundLevel"));
        assertEquals(77, scores[0][0]);
        // Clears the marks so later tests and the stored options see zero scores.
        scores[0][0] = 0;
        scores[7][4] = 0;
        d.set("soundLevel", level);

        // The store keeps the bytes under record 1 (a store of its own, so the game's are untouched).
        d.call("writeRecord", "menutest", options, 1);
        byte[] read = (byte[]) d.call("readRecord", "menutest", 1);
        assertEquals(options.length, read.length);
        // The first int of an options record is the sound level, here 2.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(read)).readInt());
    }

    // ---- Title menu ----

    @Test
    public void t03_continueWithoutSaveShowsNoData() throws Exception {
        // No save exists yet, so Continue shows menu mode 4; FIRE returns with the cursor kept on
        // entry 1.
        choose(1);
        assertEquals("\"no data\" message", 4, d.getInt("menuMode"));
        key(FIRE);
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(1, d.getInt("cursorX"));
    }

    @Test
    public void t04_moreGamesAsksAndNoReturns() throws Exception {
        // The cursor is on 1 after t03, so this takes one DOWN.
        choose(2);
        assertEquals(9, d.getInt("menuMode"));
        String[] prompt = (String[]) d.get("confirmTexts");
        assertEquals("\u662f\u5426\u9000\u51fa\u6e38\u620f", prompt[0]); // "exit the game"
        assertEquals("\u5e76\u8fde\u63a5\u7f51\u7edc?", prompt[1]); // "and go online?"
        // The yes/no choice starts on 0 ("no") and wraps in both directions; FIRE on 0 returns to
        // the menu.
        assertEquals(0, d.getInt("subMenuIndex"));
        key(DOWN);
        assertEquals(1, d.getInt("subMenuIndex"));
        key(DOWN);
        assertEquals(0, d.getInt("subMenuIndex"));
        key(FIRE);
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(2, d.getInt("cursorX"));
    }

    @Test
    public void t05_optionsSoundLevelMusicAndReset() throws Exception {
        choose(3);
        assertEquals(7, d.state());
        assertEquals(0, d.getInt("optionsView"));
        assertEquals(1, d.getInt("entryMode"));
        assertCaptions("\u8fd4\u56de", "");
        d.set("soundLevel", 3);
        Object oldPlayer = d.get("player");
        // RIGHT raises the level by one and restarts the title music (track 0). Level 4 gives
        // volume 80.
        key(RIGHT);
        assertEquals(4, d.getInt("soundLevel"));
        // The title music is played again at the new level; the old player is closed (state 0).
        Class<?> player = Class.forName("javax.microedition.media.Player", false, oldPlayer.getClass().getClassLoader());
        assertEquals(0, player.getMethod("getState").invoke(oldPlayer));
        assertEquals(0, d.getInt("playedTrack"));
        assertEquals(4, d.getInt("playedSoundLevel"));
        assertEquals(80, d.getInt("volume"));
        // From 4: 5, then 0. LEFT from 0 wraps to 5, and three more LEFTs give 4, 3, 2.
        key(RIGHT, 2);
        assertEquals("level 5 wraps to 0", 0, d.getInt("soundLevel"));
        assertNull("level 0 is sound off", d.get("player"));
        key(LEFT);
        assertEquals(5, d.getInt("soundLevel"));
        key(LEFT, 3);
        assertEquals(2, d.getInt("soundLevel"));
        assertNotNull(d.get("player"));
        assertEquals(2, d.getInt("playedSoundLevel"));

        // Reset the record: its prompt, then yes.
        ((int[][]) d.get("cellScores"))[0][0] = 99;
        // Cursor 1 is the reset entry. The prompt opens with animFrame 0, and FIRE there clears
        // the scores and turns saveEnabled back on.
        key(DOWN);
        assertEquals(1, d.getInt("cursor"));
        key(FIRE);
        assertEquals(1, d.getInt("optionsView"));
        assertCaptions("", "");
        assertEquals(0, d.getInt("animFrame"));
        key(FIRE);
        assertEquals(0, d.getInt("optionsView"));
        assertEquals(0, ((int[][]) d.get("cellScores"))[0][0]);
        assertTrue(d.getBool("saveEnabled"));

        // Leaving options writes the "option" store, whose first int is the level, here 2.
        key(RIGHT_SOFT);
        assertEquals(1, d.state());
        assertEquals(1, d.getInt("menuMode"));
        // The level is kept in the "option" store.
        byte[] option = (byte[]) d.call("readRecord", "option", 1);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(option)).readInt());
    }

    @Test
    public void t06_currentStatusRankingAndVillagePages() throws Exception {
        // The chooser (view 2) leads to the ranking grid (0) or to the village list (1) and its
        // detail (3). RIGHT_SOFT goes back one level at a time, and the chooser keeps its cursor.
        // LEFT twice from board 1 gives 0, then wraps to 18.
        choose(4);
        assertEquals(9, d.state());
        assertEquals("the chooser comes first", 2, d.getInt("statusView"));
        assertCaptions("\u8fd4\u56de", "");
        key(FIRE);
        assertEquals("ranking grid", 0, d.getInt("statusView"));
        key(RIGHT);
        assertEquals(1, d.getInt("cursorX"));
        key(DOWN);
        assertEquals(1, d.getInt("cursorY"));
        key(LEFT, 2);
        assertEquals("left wraps to the last board", 18, d.getInt("cursorX"));
        key(RIGHT_SOFT);
        assertEquals(2, d.getInt("statusView"));
        key(DOWN);
        key(FIRE);
        assertEquals("village status list", 1, d.getInt("statusView"));
        key(DOWN);
        key(FIRE);
        assertEquals("village detail", 3, d.getInt("statusView"));
        assertEquals(1, d.getInt("cursor"));
        key(RIGHT_SOFT);
        assertEquals(1, d.getInt("statusView"));
        key(RIGHT_SOFT);
        assertEquals(2, d.getInt("statusView"));
        assertEquals(1, d.getInt("cursor"));
        key(RIGHT_SOFT);
        assertEquals(1, d.state());
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(4, d.getInt("cursorX"));
    }

    @Test
    public void t07_aboutScrollsTheCredits() throws Exception {
        // subMenuIndex is the scroll offset, capped at creditText.length - 6. With 20 lines the
        // cap is 14: starting from 13, two DOWNs give 14 and then 14 again.
        choose(5);
        assertEquals(3, d.getInt("menuMode"));
        assertCaptions("\u8fd4\u56de", "");
        key(DOWN, 3);
        assertEquals(3, d.getInt("subMenuIndex"));
        key(UP);
        assertEquals(2, d.getInt("subMenuIndex"));
        int last = ((String[]) d.get("creditText")).length - 6;
        d.set("subMenuIndex", last - 1);
        key(DOWN, 2);
        assertEquals("the scroll stops at the last line", last, d.getInt("subMenuIndex"));
        key(RIGHT_SOFT);
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(0, d.getInt("subMenuIndex"));
    }

    @Test
    public void t08_pauseOnTheTitleAndResume() throws Exception {
        // hideNotify pauses (state 99), remembers state 1 and drops the player. RIGHT_SOFT resumes
        // and replays track 0.
        d.call("hideNotify");
        d.waitFor("screenState", 99);
        assertEquals(1, d.getInt("stateBeforePause"));
        assertNull("the music stops", d.get("player"));
        d.call("showNotify");
        assertCaptions("\u8fd4\u56de", "");
        key(RIGHT_SOFT);
        assertEquals(1, d.state());
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(0, d.getInt("playedTrack"));
        assertNotNull("the title music plays again", d.get("player"));
    }

    // ---- New game and its intro ----

    @Test
    public void t09_newGameAsksThenIntroPagesThenBackToTitle() throws Exception {
        // From entry 5 the cursor wraps through 6 to 0. The prompt starts on "no", so the first
        // FIRE returns and the second reopens it.
        choose(0);
        assertEquals(2, d.getInt("menuMode"));
        assertEquals(0, d.getInt("subMenuIndex"));
        key(FIRE);
        assertEquals("\"no\" returns", 1, d.getInt("menuMode"));
        key(FIRE);
        key(DOWN);
        assertEquals(1, d.getInt("subMenuIndex"));
        key(FIRE);
        d.waitFor("screenState", 4, 20000);
        assertEquals(1, d.getInt("chapter"));
        assertEquals(0, d.getInt("pageIndex"));
        assertTrue(pages().size() > 2);
        assertNotNull(d.get("storyPicture"));
        assertCaptions("\u8fd4\u56de\u6807\u9898", "\u8df3\u8fc7");
        Object picture = d.get("storyPicture");
        key(DOWN);
        assertEquals(1, d.getInt("pageIndex"));
        // A new picture is expected only when the next page's kind is not -1.
        if (((Number) field(pages().elementAt(1), "kind")).intValue() != -1) {
            assertNotSame("the page's picture is loaded", picture, d.get("storyPicture"));
        }
        // DOWN and FIRE both turn forward and UP turns back. RIGHT_SOFT leaves to the title at
        // menu mode 0, which needs a FIRE to show the menu.
        key(FIRE);
        assertEquals(2, d.getInt("pageIndex"));
        key(UP);
        assertEquals(1, d.getInt("pageIndex"));
        key(RIGHT_SOFT);
        d.waitFor("screenState", 1, 20000);
        assertEquals(0, d.getInt("menuMode"));
        key(FIRE);
        assertEquals(1, d.getInt("menuMode"));
    }

    @Test
    public void t10_newGameIntroSkipsToTheVillage() throws Exception {
        choose(0);
        key(DOWN);
        key(FIRE);
        d.waitFor("screenState", 4, 20000);
        key(FIRE);
        assertEquals(1, d.getInt("pageIndex"));
        // LEFT_SOFT skips the rest of the intro into the village. The save made on leaving gives
        // Continue and t99 a saved game.
        key(LEFT_SOFT);
        d.waitFor("screenState", 5, 20000);
        endVillageStory();
        saveAndLeaveVillage();
    }

    @Test
    public void t11_continueLoadsTheSavedGameIntoTheVillage() throws Exception {
        // A game saved after a cleared stage (saveEnabled false), with a mark to find again.
        int[] bonus = (int[]) d.get("bonusScores");
        // The mark 31 shows, after Continue, that this record was loaded into the same array. The
        // test ends on the village strip that t12 uses.
        bonus[2] = 31;
        d.set("saveEnabled", false);
        d.call("writeRecord", "gamedata", d.call("serializeGame"), 1);
        bonus[2] = 0;
        choose(1);
        assertEquals(2, d.state());
        d.waitFor("screenState", 5, 20000);
        assertEquals(31, bonus[2]);
        endVillageStory();
    }

    // ---- The village's help menu ----

    @Test
    public void t12_helpMenuGameHelpPages() throws Exception {
        // Button 2 opens the help menu (state 11), and FIRE on cursor 0 opens its 40 pages (state
        // 8). From page 2, UP three times gives 1, 0, then 39. FIRE on the last page returns to
        // 11; the later FIRE and RIGHT_SOFT reopen the pages and leave them again.
        villageButton(2);
        key(FIRE);
        assertEquals(11, d.state());
        assertEquals(0, d.getInt("helpView"));
        assertCaptions("\u8fd4\u56de", "");
        key(FIRE);
        assertEquals(8, d.state());
        assertEquals(11, d.getInt("helpReturnState"));
        assertEquals(40, pages().size());
        assertEquals(0, d.getInt("pageIndex"));
        assertCaptions("\u8fd4\u56de", "");
        key(FIRE);
        key(DOWN);
        assertEquals(2, d.getInt("pageIndex"));
        key(UP, 3);
        assertEquals("up from the first page wraps to the last", 39, d.getInt("pageIndex"));
        key(FIRE);
        assertEquals("fire on the last page returns", 11, d.state());
        key(FIRE);
        key(RIGHT_SOFT);
        assertEquals(11, d.state());
        assertEquals(0, d.getInt("cursor"));
    }

    @Test
    public void t13_helpMenuChiefsHouseItemsAndTheirPages() throws Exception {
        // Starts from cursor 0 left by t12, so UP wraps to 2. Item cursor animFrame: UP from 0
        // wraps to 6, and DOWN twice gives 0, then 1. Item 1 opens chapter 26.
        key(UP);
        assertEquals("the cursor wraps", 2, d.getInt("cursor"));
        key(FIRE);
        assertEquals(1, d.getInt("helpView"));
        assertEquals(0, d.getInt("animFrame"));
        key(UP);
        assertEquals(6, d.getInt("animFrame"));
        key(DOWN, 2);
        assertEquals(1, d.getInt("animFrame"));
        key(FIRE);
        assertEquals(2, d.getInt("helpView"));
        assertEquals("the torch's story", 26, d.getInt("chapter"));
        assertEquals(0, d.getInt("pageIndex"));
        assertCaptions("\u8fd4\u56de", "");
        // At most 20 presses, stopping once the story returns to the item list (view 1).
        for (int i = 0; i < 20 && d.getInt("helpView") == 2; i++) {
            key(FIRE);
        }
        assertEquals("after its last page", 1, d.getInt("helpView"));
        key(RIGHT_SOFT);
        assertEquals(0, d.getInt("helpView"));
    }

    @Test
    public void t14_helpMenuPracticeAndBack() throws Exception {
        // Cursor 1 is practice: nextState 65 loads it into state 66. The first RIGHT_SOFT returns
        // to the help menu and the second to the village strip.
        d.set("cursor", 0);
        key(DOWN);
        key(FIRE);
        assertEquals(65, d.getInt("nextState"));
        d.waitFor("screenState", 66, 30000);
        key(RIGHT_SOFT);
        d.waitFor("screenState", 11);
        assertEquals(0, d.getInt("helpView"));
        key(RIGHT_SOFT);
        assertEquals(5, d.state());
        assertEquals(1, d.getInt("subState"));
    }

    @Test
    public void t15_pauseInTheVillageAndResume() throws Exception {
        // Unlike a plain resume, showing again keeps state 99 until RIGHT_SOFT is pressed, which
        // then replays the remembered track 2.
        d.call("hideNotify");
        d.waitFor("screenState", 99);
        assertEquals(5, d.getInt("stateBeforePause"));
        assertEquals(2, d.getInt("resumeTrack"));
        assertNull(d.get("player"));
        d.call("showNotify");
        d.sleep(300);
        assertEquals("it stays paused when shown again", 99, d.state());
        key(RIGHT_SOFT);
        assertEquals(5, d.state());
        assertEquals(2, d.getInt("playedTrack"));
        assertNotNull("the village music plays again", d.get("player"));
    }

    @Test
    public void t16_vsHelpPagesAndBack() throws Exception {
        ((boolean[]) d.get("audioManager.caseOpened"))[7] = true; // VS unlocked
        villageButton(3);
        key(FIRE);
        d.waitFor("screenState", 10, 20000);
        key(FIRE);
        assertEquals(74, d.state());
        key(FIRE);
        d.waitFor("screenState", 14, 20000);
        assertEquals(33, d.getInt("pageIndex"));
        assertCaptions("\u8fd4\u56de", "\u8df3\u8fc7");
        key(DOWN);
        assertEquals(34, d.getInt("pageIndex"));
        key(UP, 2);
        assertEquals("the VS pages start at 33", 33, d.getInt("pageIndex"));
        key(RIGHT_SOFT);
        assertEquals(74, d.state());
        key(RIGHT_SOFT);
        assertEquals(10, d.state());
        key(RIGHT_SOFT);
        endVillageStory();
        saveAndLeaveVillage();
    }

    // ---- Exit: the last test, it ends the MIDlet ----

    @Test
    public void t99_exitAsksEndsTheMidletAndKeepsTheSaveOverANewStart() throws Exception {
        // The exit prompt (mode 5) starts on "no". "Yes" shows the end screen and stops the music,
        // and RIGHT_SOFT on it ends run(), joined for up to 10 s.
        choose(6);
        assertEquals(5, d.getInt("menuMode"));
        key(FIRE);
        assertEquals("\"no\" returns", 1, d.getInt("menuMode"));
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("the end screen", 7, d.getInt("menuMode"));
        assertNull("exitGame stops the music", d.get("player"));
        d.waitFor("screen.endScreenState", 1);
        key(RIGHT_SOFT);
        Thread thread = (Thread) d.get("gameThread");
        thread.join(10000);
        assertTrue(d.getBool("exitRequested"));
        assertFalse("run() has ended after notifyDestroyed", thread.isAlive());
        // Started again, the game is left at once: the exit writes back the saved game it loaded.
        d = GameDriver.restart();
        byte[] saved = (byte[]) d.call("readRecord", "gamedata", 1);
        d.toMainMenu(true);
        choose(6);
        key(DOWN);
        key(FIRE);
        assertEquals("the end screen", 7, d.getInt("menuMode"));
        assertArrayEquals(saved, (byte[]) d.call("readRecord", "gamedata", 1));
    }
}
