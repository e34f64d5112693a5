import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tower map (state 6): a tower chosen on the map starts its battle with that tower's table entries; a tower given up shows its story from page 0. */
public class TowerMapTest {
    @Test
    public void choosingATowerStartsItsBattleWithItsSettings() throws Exception {
        GameDriver d = GameDriver.startToTowerMap();
        assertEquals(0, d.getInt("game.selectedTower"));

        // LEFT moves to tower 1, an enemy tower: FIRE shows its story 10, then the battle prompt.
        d.pressUntil(GameDriver.LEFT, "game.selectedTower", 1);
        d.pressUntil(GameDriver.FIRE, "game.menuState", 10);
        assertEquals(10, d.getInt("chapter"));
        d.pressUntil(GameDriver.FIRE, "game.menuState", 2);
        // The story was read to its last page.
        assertTrue(d.getInt("game.messageIndex") > 0);
        // "是" goes to the character choice (12), whose FIRE loads the tower battle (54).
        d.pressUntil(GameDriver.FIRE, "screenState", 12);
        d.pressUntil(GameDriver.FIRE, "screenState", 2);
        assertEquals(54, d.getInt("nextState"));
        d.waitFor("screenState", 54, 60000);

        // Tower 1 reads index 0 of the tower tables.
        assertEquals(1, d.getInt("game.selectedTower"));
        assertEquals(3, d.getInt("columnCount"));
        assertEquals(4, d.getInt("colorCount"));
        assertEquals(1500, d.getInt("maxHealth"));
        assertEquals(1500, d.getInt("health"));

        // A win pays the tower's reward shares (payoutPercent is the payout percent).
        // A hint popup (state 73) may come first; FIRE closes it.
        long end = System.currentTimeMillis() + 60000;
        while (d.state() != 56 && System.currentTimeMillis() < end) {
            if (d.state() == 73) {
                d.press(GameDriver.FIRE);
            } else if (d.state() == 55) {
                d.set("payoutPercent", 100);
                d.set("roundWon", true);
            }
            d.sleep(300);
        }
        assertEquals(56, d.state());
        assertArrayEquals(new int[] {35, 10, 20, 30, 5, 0, 0}, (int[]) d.get("columnCounts"));
        // The result leads home; the tower is taken on the map and in the saved game.
        d.pressUntil(GameDriver.FIRE, "nextState", 5);
        d.waitFor("screenState", 5, 60000);
        assertTrue(((boolean[]) d.get("audioManager.caseOpened"))[0]);
        assertEquals(0, ((int[]) d.get("game.towerStates"))[1]);
        ((int[]) d.get("game.towerStates"))[1] = -1;
        d.call("loadGame", d.call("readRecord", "gamedata", 1));
        assertEquals(0, ((int[]) d.get("game.towerStates"))[1]);

        // Back on the map, tower 1 comes under attack (set here; the map rolls for it) and is
        // given up from its menu (5, then 6 and "是"): the story that follows starts on page 0.
        d.pressUntil(GameDriver.FIRE, "subState", 1);
        d.pressUntil(GameDriver.FIRE, "nextState", 6);
        d.waitFor("screenState", 6, 60000);
        ((boolean[]) d.get("game.inBattle"))[1] = true;
        d.pressUntil(GameDriver.LEFT, "game.selectedTower", 1);
        d.pressUntil(GameDriver.FIRE, "game.menuState", 5);
        d.pressUntil(GameDriver.DOWN, "game.menuCursor", 1);
        d.pressUntil(GameDriver.FIRE, "game.menuState", 6);
        d.pressUntil(GameDriver.DOWN, "game.menuCursor", 1);
        d.pressUntil(GameDriver.FIRE, "game.menuState", 15);
        assertEquals(14, d.getInt("chapter"));
        assertEquals(0, d.getInt("game.messageIndex"));
        assertEquals(-1, ((int[]) d.get("game.towerStates"))[1]);
    }
}
