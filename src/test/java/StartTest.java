import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The start: sound prompt, loading, title and main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuAndKeepsTheSoundAnswer() throws Exception {
        GameDriver d = GameDriver.startToMainMenu(false);
        assertEquals(1, d.state());
        assertEquals(1, d.getInt("menuMode"));
        assertEquals(0, d.getInt("cursorX"));
        // "Sound off" sets level 0, so the title plays no music.
        assertEquals(0, d.getInt("soundLevel"));
        assertNull(d.get("player"));
    }
}
