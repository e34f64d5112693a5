import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** "More games" on the title: its prompt says the game exits; yes makes the platform request and ends the MIDlet. */
public class MenuMoreGamesTest {
    @Test
    public void moreGamesYesRequestsThePortalAndEnds() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // MicroEmulator answers a platform request with an info message.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        MenuTest.startToMainMenu();
        GameDriver d = MenuTest.d;
        MenuTest.choose(2);
        assertEquals(9, d.getInt("menuMode"));
        assertEquals("\u662f\u5426\u9000\u51fa\u6e38\u620f", ((String[]) d.get("confirmTexts"))[0]); // "exit the game"
        MenuTest.key(GameDriver.DOWN);
        Thread thread = (Thread) d.get("gameThread");
        MenuTest.key(GameDriver.FIRE);
        thread.join(10000);
        assertTrue(d.getBool("exitRequested"));
        assertFalse("run() has ended after notifyDestroyed", thread.isAlive());
        boolean requested = false;
        for (String m : messages) {
            requested |= m.contains("http://portal.example/");
        }
        assertTrue("platform request " + messages, requested);
    }
}
