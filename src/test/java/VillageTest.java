import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village upgrade rule: coming home, the battle totals are checked against the requirements. */
public class VillageTest {
    @Test
    public void totalsRaiseTheVillageWhenThePlayerComesHome() throws Exception {
        GameDriver d = GameDriver.startToTowerMap();
        // On the tower map, the totals stand for won battles.
        int[] totals = (int[]) d.get("bonusScores");
        totals[1] = 70;
        totals[3] = 10;
        // Fire on tower 0 goes home and runs checkUpgrades.
        d.pressUntil(GameDriver.FIRE, "nextState", 5);
        d.waitFor("screenState", 5, 30000);
        // Row 0 needs 15 villagers; row 5 needs all four first totals at 10, and totals 0 and 2 are 0.
        assertEquals(1, d.getInt("audioManager.populationLevel"));
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, (int[]) d.get("audioManager.levels"));
        // Only road 0 opens: 70 reaches row 17's 60, not row 18's 160.
        assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) d.get("audioManager.unlocked"));
        // The first upgrade, here the road alone, tells story 8.
        assertEquals(8, d.getInt("chapter"));
        assertEquals(2, d.getInt("subState"));
        assertEquals(1, d.getInt("menuIndex"));
    }
}
