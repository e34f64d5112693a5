import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The board battles of the tower map: the rules they rest on (tested on a prepared board while the
 * game sits at the main menu), then the treasure battle (50-53), its pause menu (70, 71, 76, help)
 * and hint popups (73), and the endless battle (62-64), all reached with a player's keys. One game
 * runs for the whole class, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE;
    private static final int RIGHT_SOFT = GameDriver.RIGHT_SOFT, LEFT_SOFT = GameDriver.LEFT_SOFT;

    /** A board of rows 0..9 and 3 columns with no triple anywhere. */
    private static final int[][] CALM = {
        {16, 8, 2}, {8, 16, 4}, {16, 8, 2}, {8, 16, 4}, {2, 4, 8},
        {4, 2, 16}, {2, 4, 8}, {4, 2, 16}, {8, 16, 2}, {16, 8, 4}};

    private static GameDriver d;

    interface Cond {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        d = GameDriver.startToMainMenu(false);
    }

    // ── Rules, on a prepared board at the main menu ─────────────────────────

    @Test
    public void a1_findMatchesSeesTriplesFromRowTwoOnly() throws Exception {
        quietBoard(CALM);
        assertFalse((Boolean) d.call("findMatches"));

        put(0, 5, 4, 1); put(1, 5, 4, 1); put(2, 5, 4, 1);
        assertTrue("a horizontal triple", (Boolean) d.call("findMatches"));
        put(1, 5, 4, 0);
        assertFalse("an empty cell breaks it", (Boolean) d.call("findMatches"));
        quietBoard(CALM);

        put(2, 2, 32, 1); put(2, 3, 32, 1); put(2, 4, 32, 1);
        assertTrue("a vertical triple from row 2", (Boolean) d.call("findMatches"));
        quietBoard(CALM);
        put(0, 1, 32, 1); put(0, 2, 32, 1); put(0, 3, 32, 1);
        assertFalse("row 1 never takes part", (Boolean) d.call("findMatches"));
        quietBoard(CALM);

        put(0, 6, 6, 1); put(1, 6, 2, 1); put(2, 6, 2, 1);
        assertTrue("a two-colour piece matches either colour", (Boolean) d.call("findMatches"));
        quietBoard(CALM);

        put(1, 3, 63, 1); put(2, 7, 64, 20);
        assertFalse((Boolean) d.call("findMatches"));
        int t = type(1, 3);
        assertTrue("the wildcard becomes a plain colour, not " + t, t == 2 || t == 4 || t == 8 || t == 16);
        assertEquals("a bomb is set present", 1, state(2, 7));
    }

    @Test
    public void a2_resolveMatchesClearsAndScores() throws Exception {
        quietBoard(CALM);
        // Row 9: 32, 32|16, 32 matches on 32; the middle piece keeps its 16.
        put(0, 9, 32, 1); put(1, 9, 48, 1); put(2, 9, 32, 1);
        d.set("treasureGoal", 100);
        d.set("treasureProgress", 0);
        d.set("payoutPercent", 0);
        assertTrue((Boolean) d.call("findMatches"));
        d.call("resolveMatches");
        assertEquals(0, state(0, 9));
        assertEquals(0, state(2, 9));
        assertEquals("matched on its higher bit", 2, state(1, 9));
        assertTrue(d.getBool("blinking"));
        assertEquals(3, d.getInt("treasureProgress"));
        assertEquals(1, d.getInt("countOne"));
        assertEquals(3, d.getInt("payoutPercent"));
        assertEquals("the palette size is kept", 4, d.getInt("colorCount"));

        // One triple scores 100 and refills health; each chain step adds 5 %.
        d.set("maxHealth", 1000);
        d.set("health", 5);
        d.set("totalScore", 0);
        d.set("chainMatches", 1);
        d.call("computeRoundScore");
        assertEquals(100, d.getInt("totalScore"));
        assertEquals(1000, d.getInt("health"));
        d.set("chainMatches", 3);
        d.call("computeRoundScore");
        assertEquals(100 + 110, d.getInt("totalScore"));
    }

    @Test
    public void a3_clearedCellsDropAndRefill() throws Exception {
        quietBoard(CALM);
        put(0, 9, 32, 1); put(1, 9, 48, 1); put(2, 9, 32, 1);
        d.call("resolveMatches");
        int calls = 0;
        while ((Boolean) d.call("tickClearBlink")) {
            assertTrue(++calls < 20);
        }
        assertFalse(d.getBool("blinking"));
        assertEquals("the half-matched piece keeps its other colour", 16, type(1, 9));
        assertEquals(1, state(1, 9));
        calls = 0;
        while ((Boolean) d.call("fillEmptyCells")) {
            assertTrue(++calls < 40);
        }
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 10; r++) {
                assertNotEquals("cell " + c + "," + r + " is filled", 0, state(c, r));
                assertNotEquals(0, type(c, r));
            }
        }
        // Columns 0 and 2 moved down one row; column 1 lost nothing.
        assertEquals(CALM[8][0], type(0, 9));
        assertEquals(CALM[0][0], type(0, 1));
        assertEquals(CALM[8][2], type(2, 9));
        assertEquals(CALM[8][1], type(1, 8));
        assertFalse(d.getBool("cellsFilling"));
    }

    @Test
    public void a4_itemEffectsDoWhatTheirCodeSays() throws Exception {
        quietBoard(CALM);
        int[] counts = (int[]) d.get("columnCounts");
        java.util.Arrays.fill(counts, 0);
        // States 21..27: hammer, torch, bomb, brick, monkey, lizard, mammoth, one each.
        for (int k = 1; k <= 7; k++) {
            put(0, 5, 4, 20 + k);
            d.call("applyCellEffect", 0, 5);
        }
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, counts);
        put(0, 5, 4, 20);
        d.call("applyCellEffect", 0, 5);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, counts);
        java.util.Arrays.fill(counts, 0);

        // 29 arms the hammer of the side that matched it.
        put(0, 5, 4, 29);
        d.set("currentPlayer", 0);
        d.call("applyCellEffect", 0, 5);
        assertEquals(1, d.getInt("hammerLeft"));
        d.set("currentPlayer", 1);
        d.call("applyCellEffect", 0, 5);
        assertEquals(1, d.getInt("hammerRight"));
        d.set("hammerLeft", 0);
        d.set("hammerRight", 0);

        // 28 gives the left side three extra turns with the right side's piece.
        put(0, 5, 4, 28);
        d.set("currentPlayer", 0);
        d.set("previewShown", 0);
        d.set("leftPlayer.type", 2);
        d.set("rightPlayer.type", 8);
        d.call("applyCellEffect", 0, 5);
        assertEquals(3, d.getInt("extraTurnsLeft"));
        assertEquals(1, d.getInt("animating"));
        assertEquals(8, d.getInt("leftPlayer.type"));
        d.set("extraTurnsLeft", 0);
        d.set("animating", 0);

        // A bomb clears its four neighbours; a treasure among them wins the round.
        quietBoard(CALM);
        put(1, 5, 64, 1);
        put(1, 4, 4, 10);
        d.set("roundWon", false);
        d.call("clearAdjacent", 1, 5);
        assertEquals(0, state(0, 5));
        assertEquals(0, state(2, 5));
        assertEquals(0, state(1, 4));
        assertEquals(0, state(1, 6));
        assertEquals(1, state(1, 5));
        assertTrue(d.getBool("roundWon"));
        d.set("roundWon", false);

        // The armed hammer: the left shot clears every piece equal to the row's first one, ends
        // a lizard standing on one of them, and starts the next phase.
        quietBoard(CALM);
        d.set("activeRow", 5);
        d.set("hammerLeft", 1);
        d.set("dropStep", 4);
        d.set("leftActive", true);
        d.set("rightActive", false);
        d.set("previewShown", 0);
        d.set("animal1State", 2);
        int[] leftCell = (int[]) d.get("animal1Cell");
        leftCell[0] = 1;
        leftCell[1] = 4;
        // the lizard's pixel position, far outside the cell indexes
        d.set("animal1X", 60);
        d.set("animal1Y", 100);
        assertFalse((Boolean) d.call("updateDrop"));
        int hammered = 0;
        for (int c = 0; c < 3; c++) {
            for (int r = 2; r < 10; r++) {
                if (CALM[r][c] == 4) {
                    assertEquals("cell " + c + "," + r, 0, state(c, r));
                    hammered++;
                } else {
                    assertEquals(1, state(c, r));
                }
            }
        }
        assertEquals(1, state(2, 1));
        assertEquals(6, hammered);
        assertEquals(2, d.getInt("countOne"));
        assertEquals(4, d.getInt("animal1State"));
        assertEquals(0, d.getInt("hammerLeft"));
        assertEquals(1, d.getInt("previewShown"));
        assertTrue(d.getBool("blinking"));
        d.set("previewShown", 0);
        d.set("blinking", false);
        d.set("animal1State", 0);
        assertEquals(1, d.state());
    }

    // ── The treasure battle, from a new game ───────────────────────────────

    @Test
    public void b1_treasureBattleFromTheTowerMapPlaysAndShowsHints() throws Exception {
        // New game, first stories, village, tower map.
        act(FIRE, () -> d.getInt("menuMode") == 2);
        act(DOWN, () -> d.getInt("subMenuIndex") == 1);
        act(FIRE, () -> d.state() == 2);
        d.waitFor("screenState", 4, 60000);
        d.sleep(1500);
        act(LEFT_SOFT, () -> d.state() != 4);
        d.waitFor("screenState", 5, 60000);
        toTowerMap();
        // Tower 1 starts taken (-1): win its tower battle to free it (55, won by roundWon).
        assertEquals(-1, ((int[]) d.get("game.towerStates"))[1]);
        act(LEFT, () -> d.getInt("game.selectedTower") == 1);
        act(FIRE, () -> d.getInt("game.menuState") == 10);
        pressUntil(FIRE, () -> d.state() == 12, 20);
        d.sleep(500);
        act(FIRE, () -> d.state() == 2);
        d.waitFor("screenState", 55, 60000);
        closePopups();
        d.set("roundWon", true);
        waitUntil(() -> d.state() == 56, 20000);
        d.waitFor("animOffset", 14, 60000);
        act(FIRE, () -> d.getInt("animOffset") != 14);
        d.waitFor("screenState", 5, 60000);
        assertEquals(0, ((int[]) d.get("game.towerStates"))[1]);

        // Tower 1 in state 0 offers its treasure: menu 1, story 11, loading 50.
        toTowerMap();
        toTreasureBattle();
        assertEquals(3, d.getInt("columnCount"));
        assertEquals(d.getInt("maxHealth"), d.getInt("health"));
        assertFalse("the board starts with no match", (Boolean) d.call("findMatches"));

        // The first time, hint popup 7 stops play; fire pages through its three pages.
        waitUntil(() -> d.state() == 73, 60000);
        assertEquals(7, d.getInt("popupScript"));
        assertEquals(51, d.getInt("popupReturnState"));
        // A side waiting out the other's extra turns (item 28) is drawn stunned, stepping one
        // frame every six paints; drawn here off screen while the popup holds the board still.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        d.set("stunTick", 0);
        d.set("stunFrame", 0);
        for (int i = 0; i < 12; i++) {
            d.call("drawAnimFrame", g, 100, 80, 1);
        }
        assertEquals(2, d.getInt("stunFrame"));
        act(FIRE, () -> d.getInt("popupPage") == 1);
        act(FIRE, () -> d.getInt("popupPage") == 2);
        act(FIRE, () -> d.state() == 51);
        assertFalse(d.getBool("dialogOpen"));
        assertFalse(d.getBool("hint7Pending"));

        // UP and DOWN move the piece between rows 2 and 9. (Health is topped up so that the
        // drain cannot end the round while a slow machine plays.)
        d.set("health", d.getInt("maxHealth"));
        assertEquals(6, d.getInt("activeRow"));
        moveTo(5);
        for (int row = 6; row <= 9; row++) {
            moveTo(row);
        }
        tap(DOWN);
        assertEquals(9, d.getInt("activeRow"));
        d.set("health", d.getInt("maxHealth"));
        for (int row = 8; row >= 2; row--) {
            moveTo(row);
        }
        tap(UP);
        assertEquals(2, d.getInt("activeRow"));

        // The clock runs and health drains while nobody matches.
        assertClockRunsAndHealthDrains();

        // FIRE pushes the piece into the row; the piece pushed out is the other side's next shot.
        d.set("health", d.getInt("maxHealth"));
        dropAndCheck();
        // Shoot where a match forms until one scores.
        playUntilScore();
    }

    @Test
    public void b2_pauseMenuSoundHelpAndConfirms() throws Exception {
        closePopups();
        act(RIGHT_SOFT, () -> d.state() == 70);
        assertEquals(51, d.getInt("pausedPlayState"));
        assertEquals(0, d.getInt("pauseMenuRow"));
        int sound = d.getInt("soundLevel");
        act(RIGHT, () -> d.getInt("soundLevel") == (sound + 1) % 6);
        act(LEFT, () -> d.getInt("soundLevel") == sound);
        // Give up? No: back to the menu.
        act(DOWN, () -> d.getInt("pauseMenuRow") == 1);
        act(FIRE, () -> d.state() == 71);
        assertEquals(70, d.getInt("confirmKind"));
        assertEquals(0, d.getInt("confirmChoice"));
        act(FIRE, () -> d.state() == 70);
        // Help, and back to the menu.
        act(DOWN, () -> d.getInt("pauseMenuRow") == 2);
        act(FIRE, () -> d.state() == 8);
        act(RIGHT_SOFT, () -> d.state() == 70);
        // Back to title? No.
        act(DOWN, () -> d.getInt("pauseMenuRow") == 3);
        act(FIRE, () -> d.state() == 76);
        act(FIRE, () -> d.state() == 70);
        act(RIGHT_SOFT, () -> d.state() == 51);
    }

    @Test
    public void b3_treasureWinGoesToTheVillageAndKeepsTheRecord() throws Exception {
        closePopups();
        int score = d.getInt("totalScore");
        assertTrue(score > 0);
        // An equal score already in the table moves down one place with its own time.
        int[][] ranks = (int[][]) d.get("cellScores");
        ranks[0][0] = score;
        ((int[][]) d.get("cellLevels"))[0][0] = 4321;
        // The treasure tile is matched (roundWon) only after many matches; set it.
        d.set("roundWon", true);
        waitUntil(() -> d.state() == 52, 20000);
        d.waitFor("animOffset", 8, 60000);
        act(FIRE, () -> d.state() != 52);
        d.waitFor("screenState", 5, 60000);
        assertEquals(score, ranks[0][0]);
        assertEquals(score, ranks[0][1]);
        assertEquals(4321, ((int[][]) d.get("cellLevels"))[0][1]);
        // Current status reads the game record; the option store keeps the tables too.
        ranks[0][0] = 0;
        assertTrue((Boolean) d.call("loadGame", d.call("readRecord", "gamedata", 1)));
        assertEquals(score, ((int[][]) d.get("cellScores"))[0][0]);
        ((int[][]) d.get("cellScores"))[0][0] = 0;
        d.call("loadOptions", d.call("readRecord", "option", 1));
        assertEquals(score, ((int[][]) d.get("cellScores"))[0][0]);
    }

    @Test
    public void b4_treasureGiveUpRetryAndLossGoBackToTheMap() throws Exception {
        toTowerMap();
        toTreasureBattle();
        waitUntil(() -> d.state() == 51 || d.state() == 73, 60000);
        closePopups();
        // Pause, give up, yes: the round is lost.
        giveUp();
        waitUntil(() -> d.state() == 53, 20000);
        assertTrue(d.getBool("gaveUp"));
        assertArrayEquals(new int[7], (int[]) d.get("columnCounts"));
        pastResult();
        assertEquals(53, d.getInt("confirmKind"));
        // Retry: a fresh round.
        act(DOWN, () -> d.getInt("confirmChoice") == 1);
        act(FIRE, () -> d.state() == 50);
        assertFalse(d.getBool("roundLost"));
        assertFalse(d.getBool("gaveUp"));
        assertEquals(0, d.getInt("totalScore"));
        assertEquals(0, clock());
        assertEquals(d.getInt("maxHealth"), d.getInt("health"));
        waitUntil(() -> d.state() == 51 || d.state() == 73, 60000);
        closePopups();
        // Health runs out (set low to shorten the wait): lost, then back to the map.
        d.set("health", 1);
        waitUntil(() -> d.state() == 53, 20000);
        assertFalse(d.getBool("gaveUp"));
        pastResult();
        assertEquals(0, d.getInt("confirmChoice"));
        act(FIRE, () -> d.state() == 2);
        d.waitFor("screenState", 6, 60000);
        assertEquals(0, d.getInt("game.menuState"));
    }

    // ── The endless battle ──────────────────────────────────────────────────

    @Test
    public void c1_endlessBattlePlaysRanksAndGoesBackToTheMap() throws Exception {
        assertEquals(6, d.state());
        // Shortcut: every tower cleared, as winning tower 8 leaves it.
        int[] towers = (int[]) d.get("game.towerStates");
        java.util.Arrays.fill(towers, 0);
        boolean[] opened = (boolean[]) d.get("audioManager.caseOpened");
        java.util.Arrays.fill(opened, true);
        act(RIGHT, () -> d.getInt("game.selectedTower") == 0);
        act(RIGHT, () -> d.getInt("game.selectedTower") == 9);
        act(FIRE, () -> d.getInt("game.menuState") == 13);
        pressUntil(FIRE, () -> d.getInt("game.menuState") == 4, 20);
        act(DOWN, () -> d.getInt("game.menuCursor") == 1);
        act(FIRE, () -> d.state() == 15);
        assertEquals(4, d.getInt("columnCount"));
        assertEquals(10, d.getInt("game.selectedTower"));
        d.sleep(500);
        act(FIRE, () -> d.state() == 16);
        d.sleep(500);
        act(FIRE, () -> d.state() == 2);
        d.waitFor("screenState", 62, 60000);
        assertFalse("the board starts with no match", (Boolean) d.call("findMatches"));
        assertEquals(d.getInt("maxHealth"), d.getInt("health"));
        waitUntil(() -> d.state() == 63 || d.state() == 73, 60000);
        closePopups();

        assertClockRunsAndHealthDrains();
        assertEquals(1, d.getInt("endlessDifficulty"));
        d.set("health", d.getInt("maxHealth"));
        dropAndCheck();
        playUntilScore();

        act(RIGHT_SOFT, () -> d.state() == 70);
        assertEquals(63, d.getInt("pausedPlayState"));
        act(RIGHT_SOFT, () -> d.state() == 63);

        // Health runs out (set low to shorten the wait): the best score joins the 4-column table.
        closePopups();
        settle();
        int score = d.getInt("totalScore");
        d.set("health", 1);
        waitUntil(() -> d.state() == 64, 20000);
        pastResult();
        assertEquals(64, d.getInt("confirmKind"));
        assertEquals(score, ((int[][]) d.get("bestScores"))[1][0]);
        ((int[][]) d.get("bestScores"))[1][0] = 0;
        d.call("loadOptions", d.call("readRecord", "option", 1));
        assertEquals(score, ((int[][]) d.get("bestScores"))[1][0]);

        // Retry, give up from the pause menu, then back to the map.
        act(DOWN, () -> d.getInt("confirmChoice") == 1);
        act(FIRE, () -> d.state() == 62);
        waitUntil(() -> d.state() == 63 || d.state() == 73, 60000);
        closePopups();
        giveUp();
        waitUntil(() -> d.state() == 64, 20000);
        assertArrayEquals(new int[7], (int[]) d.get("columnCounts"));
        pastResult();
        act(FIRE, () -> d.state() == 2);
        d.waitFor("screenState", 6, 60000);
        assertEquals(9, d.getInt("game.selectedTower"));
    }

    // ── Paths ───────────────────────────────────────────────────────────────

    /** From the village: fire through its pages and onto GO! until the map shows. */
    private static void toTowerMap() throws Exception {
        pressUntil(FIRE, () -> d.state() == 6, 60);
        d.sleep(1500);
    }

    /** From the map: tower 1 (state 0), yes, story 11, loading, intro 50. */
    private static void toTreasureBattle() throws Exception {
        if (d.getInt("game.selectedTower") != 1) {
            act(d.getInt("game.selectedTower") == 0 ? LEFT : RIGHT,
                    () -> d.getInt("game.selectedTower") == 1);
        }
        act(FIRE, () -> d.getInt("game.menuState") == 1);
        act(FIRE, () -> d.getInt("game.menuState") == 11);
        pressUntil(FIRE, () -> d.state() == 2, 20);
        d.waitFor("screenState", 50, 60000);
    }

    // ── Playing ─────────────────────────────────────────────────────────────

    /** One shot: the side that shoots pushes its piece in and gets the piece pushed out. */
    private static void dropAndCheck() throws Exception {
        closePopups();
        settle();
        boolean left = d.getBool("leftActive");
        int cols = d.getInt("columnCount");
        int row = d.getInt("activeRow");
        int out = left ? type(cols - 1, row) : type(0, row);
        act(FIRE, () -> d.getBool("leftActive") != left);
        assertEquals(out, d.getInt(left ? "rightPlayer.type" : "leftPlayer.type"));
        assertEquals(left, d.getBool("rightActive"));
    }

    /**
     * One step UP or DOWN to the next row. A key still held when a slide ends starts the next
     * slide, so the key is let go as soon as the slide has started.
     */
    private static void moveTo(int row) throws Exception {
        int key = row < d.getInt("activeRow") ? UP : DOWN;
        for (int attempt = 0; attempt < 4 && d.getInt("activeRow") != row; attempt++) {
            closePopups();
            d.call("keyPressed", key);
            long end = System.currentTimeMillis() + 5000;
            while (d.getInt("slideStep") == 0 && d.getInt("activeRow") != row
                    && System.currentTimeMillis() < end && d.state() != 73) {
                d.sleep(5);
            }
            d.call("keyReleased", key);
            end = System.currentTimeMillis() + 5000;
            while (d.getInt("slideStep") != 0 && System.currentTimeMillis() < end) {
                d.sleep(10);
            }
        }
        assertEquals("moved" + diag(), row, d.getInt("activeRow"));
    }

    /** Moves to a row where the shot makes a triple and fires, until the score rises. */
    private static void playUntilScore() throws Exception {
        int start = d.getInt("totalScore");
        for (int shot = 0; shot < 15 && d.getInt("totalScore") == start; shot++) {
            closePopups();
            settle();
            // This player is slow on a loaded machine; keep the drain from ending the round.
            d.set("health", d.getInt("maxHealth"));
            int target = bestRow();
            while (d.getInt("activeRow") != target) {
                moveTo(d.getInt("activeRow") + (target > d.getInt("activeRow") ? 1 : -1));
            }
            boolean left = d.getBool("leftActive");
            boolean right = d.getBool("rightActive");
            act(FIRE, () -> d.getBool("leftActive") != left || d.getBool("rightActive") != right);
            settle();
        }
        assertTrue("a match scored", d.getInt("totalScore") > start);
    }

    /** The nearest row (2..9) where the coming shot forms a triple; the current row if none. */
    private static int bestRow() throws Exception {
        int cols = d.getInt("columnCount");
        int now = d.getInt("activeRow");
        boolean left = d.getBool("leftActive") && !d.getBool("rightActive");
        boolean right = d.getBool("rightActive") && !d.getBool("leftActive");
        if (!left && !right) {
            return now;
        }
        int best = now;
        int bestDist = 99;
        for (int row = 2; row < 10; row++) {
            int[][] t = new int[cols][10];
            int[][] s = new int[cols][10];
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < 10; r++) {
                    t[c][r] = type(c, r);
                    s[c][r] = state(c, r);
                }
            }
            int[] rowT = new int[cols];
            for (int c = 0; c < cols; c++) {
                rowT[c] = left ? (c == 0 ? d.getInt("leftPlayer.type") : t[c - 1][row])
                        : (c == cols - 1 ? d.getInt("rightPlayer.type") : t[c + 1][row]);
            }
            for (int c = 0; c < cols; c++) {
                t[c][row] = rowT[c];
                s[c][row] = 1;
            }
            if (hasTriple(t, s, cols) && Math.abs(row - now) < bestDist) {
                best = row;
                bestDist = Math.abs(row - now);
            }
        }
        return best;
    }

    private static boolean hasTriple(int[][] t, int[][] s, int cols) {
        for (int c = 0; c < cols; c++) {
            for (int r = 2; r < 10; r++) {
                if (c > 0 && c < cols - 1 && (t[c - 1][r] & t[c][r] & t[c + 1][r]) != 0
                        && s[c - 1][r] >= 1 && s[c][r] >= 1 && s[c + 1][r] >= 1) {
                    return true;
                }
                if (r > 2 && r < 9 && (t[c][r - 1] & t[c][r] & t[c][r + 1]) != 0
                        && s[c][r - 1] >= 1 && s[c][r] >= 1 && s[c][r + 1] >= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until no shot, slide, blink or refill is running (closing any hint popup). */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            closePopups();
            if (d.getInt("dropStep") == 0 && d.getInt("slideStep") == 0 && !d.getBool("blinking")
                    && !d.getBool("cellsFilling") && d.getInt("animal0State") == 0) {
                d.sleep(300);
                if (d.getInt("dropStep") == 0 && !d.getBool("blinking") && !d.getBool("cellsFilling")) {
                    return;
                }
            }
            d.sleep(50);
        }
    }

    private static int clock() throws Exception {
        return d.getInt("minutes") * 60 + d.getInt("seconds");
    }

    /** Once the board is still, the clock runs and health drains while nobody matches. */
    private static void assertClockRunsAndHealthDrains() throws Exception {
        settle();
        int t0 = clock();
        d.sleep(3000);
        closePopups();
        assertTrue(clock() > t0);
        assertTrue(d.getInt("health") < d.getInt("maxHealth"));
    }

    // ── Keys ────────────────────────────────────────────────────────────────

    /** From the battle: the pause menu (70), give up, and yes to its prompt (71). */
    private static void giveUp() throws Exception {
        act(RIGHT_SOFT, () -> d.state() == 70);
        act(DOWN, () -> d.getInt("pauseMenuRow") == 1);
        act(FIRE, () -> d.state() == 71);
        act(DOWN, () -> d.getInt("confirmChoice") == 1);
        act(FIRE, () -> d.state() != 71);
    }

    /** The result panel waits for fire, slides out, and the retry prompt (71) follows. */
    private static void pastResult() throws Exception {
        d.waitFor("animOffset", 5, 60000);
        act(FIRE, () -> d.getInt("animOffset") != 5);
        d.waitFor("screenState", 71, 60000);
    }

    /** Hint popups (73) page on fire and return to the battle. */
    private static void closePopups() throws Exception {
        for (int i = 0; i < 12 && d.state() == 73; i++) {
            tap(FIRE);
        }
        assertNotEquals(73, d.state());
    }

    /**
     * Holds a key until the condition holds (the game reads keys once per frame, and a loaded
     * machine may skip frames), retrying when a hint popup took the press.
     */
    private static void act(int key, Cond cond) throws Exception {
        for (int attempt = 0; attempt < 4; attempt++) {
            if (cond.ok()) {
                return;
            }
            int before = d.state();
            d.call("keyPressed", key);
            long end = System.currentTimeMillis() + 5000;
            while (!cond.ok() && System.currentTimeMillis() < end && !(d.state() == 73 && before != 73)) {
                d.sleep(5);
            }
            d.call("keyReleased", key);
            d.sleep(150);
            if (cond.ok()) {
                return;
            }
            if (d.state() == 73 && before != 73) {
                closePopups();
            }
        }
        assertTrue("key " + key + " had no effect in state " + d.state() + diag(), cond.ok());
    }

    private static String diag() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String f : new String[] {"activeRow", "dropStep", "slideStep", "moveDirection", "blinking",
                "cellsFilling", "animal0State", "paused2", "roundWon", "roundLost", "actionConsumed",
                "health", "flightState", "animal1State", "animal2State", "leftActive", "rightActive", "pendingKey",
                "effectTimer", "blinkPhase", "dropDelay", "chainMatches"}) {
            b.append(' ').append(f).append('=').append(d.get(f));
        }
        int cols = d.getInt("columnCount");
        for (int r = 0; r < 10; r++) {
            b.append("\n");
            for (int c = 0; c < cols; c++) {
                b.append(type(c, r)).append('/').append(state(c, r)).append('\t');
            }
        }
        return b.toString();
    }

    private static void pressUntil(int key, Cond cond, int tries) throws Exception {
        for (int i = 0; i < tries && !cond.ok(); i++) {
            tap(key);
            d.sleep(500);
        }
        assertTrue("key " + key + " did not get there; state " + d.state(), cond.ok());
    }

    private static void tap(int key) throws Exception {
        d.call("keyPressed", key);
        d.sleep(300);
        d.call("keyReleased", key);
        d.sleep(300);
    }

    private static void waitUntil(Cond cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            assertTrue("timed out in state " + d.state(), System.currentTimeMillis() < end);
            if (d.state() == 73) {
                closePopups();
            }
            d.sleep(20);
        }
    }

    // ── Board access ────────────────────────────────────────────────────────

    private static Object cell(int c, int r) throws Exception {
        return ((Object[]) ((Object[]) d.get("cells"))[c])[r];
    }

    private static int type(int c, int r) throws Exception {
        Object t = cell(c, r);
        return t.getClass().getField("type").getInt(t);
    }

    private static int state(int c, int r) throws Exception {
        Object t = cell(c, r);
        return t.getClass().getField("state").getInt(t);
    }

    private static void put(int c, int r, int type, int state) throws Exception {
        Object t = cell(c, r);
        t.getClass().getField("type").setInt(t, type);
        t.getClass().getField("state").setInt(t, state);
    }

    /** Lays out a 3-column board (rows 0..9) while the game sits at the main menu. */
    private static void quietBoard(int[][] rows) throws Exception {
        assertEquals(1, d.state());
        d.set("columnCount", 3);
        d.set("colorCount", 4);
        d.set("allowBlast", false);
        d.set("allowSpecialPieces", false);
        d.set("blinking", false);
        d.set("blinkPhase", 0);
        d.set("dropDelay", 0);
        d.set("animal1State", 0);
        d.set("animal2State", 0);
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 3; c++) {
                put(c, r, rows[r][c], 1);
            }
        }
    }
}
