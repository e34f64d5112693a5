/*
 * Runs a startup sequence and an exit prompt, each driven by one call per frame and painted from
 * the same state. update moves a phase counter through four steps. Phase 0 builds the star strip
 * and loads the soft-key, logo and sound images. Phase 1 loads one splash image per call and then
 * prepares a MIDI player. Phase 2 waits for a sound on/off key, and phase 4 times the splash
 * display before releasing everything. paint reads phase, timer and those images, so it only shows
 * what update has already loaded. updateEndScreen and paintEndScreen follow the same pattern with
 * endScreenState, and confirming there sets the static flag that openPlatformLink checks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Screen
{
    public int screenWidth;
    public int screenHeight;
    /**
     * When false, the exit prompt hides the left soft key and ignores the confirm keys 32 and 16.
     */
    public boolean canContinue = true;

    private Image softKeyImage, lastImage;
    /**
     * Per-key row selectors for the soft-key strip, left then right: k shows the strip's 17-pixel
     * row k-1, and 0 hides that key.
     */
    private int[] softKeyOffsets = new int[2];
    /**
     * Static, so the flag outlives any single Screen and is shared by all of them.
     */
    private static boolean platformLinkEnabled = false;
    public boolean disposed;

    public Screen(int w, int h)
    {
        disposed = false;
        screenWidth = w;
        screenHeight = h;
    }

    public static void enablePlatformLink()
    {
        platformLinkEnabled = true;
    }

    private void setSoftKeys(int left, int right)
    {
        softKeyOffsets[0] = left;
        softKeyOffsets[1] = right;
    }

    /**
     * The clip is the bottom 17 pixels, and the strip's top is placed at screenHeight - 17*k, so
     * the visible strip rows start at 17*(k-1). For example, k=2 shows rows 17-33, while k=0 puts
     * the strip entirely below the clip.
     */
    private void drawSoftKeys(Graphics g)
    {
        if (softKeyImage != null)
        {
            g.setClip(0, screenHeight - 17, screenWidth, 17);
            g.drawImage(softKeyImage, 0, screenHeight - 17 * softKeyOffsets[0], Graphics.TOP | Graphics.LEFT);
            g.drawImage(softKeyImage, screenWidth, screenHeight - 17 * softKeyOffsets[1], Graphics.TOP | Graphics.RIGHT);
            // Restores the full-screen clip so drawing after this call is not confined to the
            // soft-key band.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // 开屏动画逻辑
    private int phase = 0;
    public int endScreenState = 0;
    private String[] splashPaths = {"/standard/cmcc.png", "/standard/sp.png", "/standard/cp.png"};
    private Image[] splashImages;
    private int loadIndex;
    /**
     * Grows by 62 per phase-4 update; at 97 calls it reaches 6014 and passes 6000.
     */
    private int timer;
    private Player midiPlayer;
    /**
     * Set when the player chose sound on; consumed by the first phase-4 update.
     */
    private boolean musicPending;
    private Image starImage;
    private Image logoImage;
    private Image soundImage;

    /**
     * Returns 0 while running, 1 if sound was chosen on (key bit 32 or 16), 2 if off (bit 64), and
     * 3 once the splash time has passed. A disposed screen returns 0 without doing anything.
     */
    public final int update(int keys)
    {
        if (disposed) return 0;
        switch (phase)
        {
            case 0:
                splashImages = new Image[splashPaths.length];
                try
                {
                    // Builds a 100x30 strip: the sheet's first 30 pixels, then five 14-pixel cells
                    // at x 30-86. Cells 0-2 show sheet columns 30-43, because the clip starts at
                    // 30+i*14 and the sheet is shifted by i*14. Cells 3-4 show columns 44-57.
                    Image starSheet = Image.createImage("/standard/star.png");
                    starImage = Image.createImage(100, 30);
                    Graphics g = starImage.getGraphics();
                    g.setClip(0, 0, 30, 30);
                    g.drawImage(starSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < 5; i++)
                    {
                        if (i < 3)
                        {
                            g.setClip(30 + i * 14, 0, 14, 30);
                            g.drawImage(starSheet, i * 14, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.setClip(30 + i * 14, 0, 14, 30);
                            g.drawImage(starSheet, i * 14 - 14, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                catch (IOException e) { e.printStackTrace(); }
                // Kept in its own try so that a failed star load does not stop these images from
                // loading.
                try
                {
                    softKeyImage = Image.createImage("/standard/soft.png");
                    logoImage = Image.createImage("/standard/gamelogo.png");
                    soundImage = Image.createImage("/standard/sound.png");
                }
                catch (IOException e) { e.printStackTrace(); }
                loadIndex = 0; timer = 0; phase = 1;
                break;

            case 1:
                // Loads a single image per call to spread loading across frames.
                if (loadIndex < splashImages.length)
                {
                    try { splashImages[loadIndex] = Image.createImage(splashPaths[loadIndex]); }
                    catch (IOException e) { e.printStackTrace(); }
                    loadIndex++;
                }
                else
                {
                    try { midiPlayer = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream("/standard/sound.mid"), "audio/midi"); }
                    catch (Exception e) { e.printStackTrace(); }
                    // realize and prefetch run here so that start in phase 4 has less to do. Each
                    // step is skipped if the player could not be created.
                    if (midiPlayer != null) try { midiPlayer.realize(); }
                    catch (MediaException e) { e.printStackTrace(); }
                    if (midiPlayer != null) try { midiPlayer.prefetch(); }
                    catch (MediaException e) { e.printStackTrace(); }
                    phase = 2;
                    setSoftKeys(1, 2);
                }
                break;

            case 2:
                if ((keys & 32) != 0 || (keys & 16) != 0)
                {
                    musicPending = true; phase = 4;
                    setSoftKeys(0, 0);
                    return 1;
                }
                if ((keys & 64) != 0)
                {
                    musicPending = false; phase = 4;
                    setSoftKeys(0, 0);
                    return 2;
                }
                break;

            case 4:
                if (musicPending)
                {
                    if (midiPlayer != null) try { midiPlayer.start(); }
                    catch (MediaException e) { e.printStackTrace(); }
                    musicPending = false;
                }
                // Compares the value after adding 62, so 6000 is passed on the 97th call in this
                // phase.
                if ((timer += 62) > 6000)
                {
                    // Drops every image and the player, and resets phase to 0, before reporting
                    // completion.
                    softKeyImage = logoImage = soundImage = starImage = null;
                    for (int i = 0; i < splashImages.length; i++) splashImages[i] = null;
                    splashImages = null; splashPaths = null;
                    if (midiPlayer != null) midiPlayer.close();
                    midiPlayer = null; phase = 0;
                    System.gc();
                    return 3;
                }
                break;
        }
        return 0;
    }

    /**
     * Maps timer/2000 to a splash image: 0-1999 shows image 0, 2000-3999 image 1, 4000-5999 image
     * 2. The timer < 6000 check in paint keeps the index at 2 or below.
     */
    private int[] frameMap = {0, 1, 2};
    public final void paint(Graphics g)
    {
        int cx = screenWidth >> 1;
        int cy = screenHeight >> 1;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (phase)
        {
            // Case 2 falls through to case 1, so the sound prompt is drawn together with the logo
            // and star strip. Phase 0 draws only black and any soft keys.
            case 2: g.drawImage(soundImage, cx, screenHeight - 17, 33);
            case 1: g.drawImage(logoImage, cx, cy - 10, 33); g.drawImage(starImage, cx, cy, 17); break;
            case 4: if (timer < 6000) g.drawImage(splashImages[frameMap[(timer / 2000)]], cx, cy, 3); break;
        }
        drawSoftKeys(g);
    }

    // ---- 退出确认逻辑 ----
    public final int updateEndScreen(int keys)
    {
        // Returns 2 while the prompt stays up, 1 when continue is confirmed, and 0 on key 64.
        // State 0 loads the images and sets the soft keys; when canContinue is false the left
        // offset is 0, which hides that key.
        switch (endScreenState)
        {
            case 0:
                try { softKeyImage = Image.createImage("/standard/soft.png"); lastImage = Image.createImage("/standard/last.png"); }
                catch (IOException e) { e.printStackTrace(); }
                endScreenState = 1;
                if (canContinue) setSoftKeys(3, 4);
                else setSoftKeys(0, 4);
                break;
            case 1:
                if (canContinue && ((keys & 32) != 0 || (keys & 16) != 0))
                {
                    // Setting this flag is what lets openPlatformLink issue its request later.
                    platformLinkEnabled = true;
                    softKeyImage = lastImage = null; endScreenState = 0;
                    return 1;
                }
                if ((keys & 64) != 0)
                {
                    softKeyImage = lastImage = null; endScreenState = 0;
                    return 0;
                }
                break;
        }
        return 2;
    }

    /**
     * In state 0 only the black fill is drawn, because the images are loaded by updateEndScreen.
     */
    public final void paintEndScreen(Graphics g)
    {
        g.setColor(0); g.fillRect(0, 0, screenWidth, screenHeight);
        switch (endScreenState)
        {
            case 1: g.drawImage(lastImage, screenWidth >> 1, 0, 17); drawSoftKeys(g); break;
        }
    }

    // ---- 平台链接 ----
    public static void openPlatformLink(MIDlet midlet)
    {
        // Without the flag this does nothing. A failure of the request is printed and not passed
        // on.
        if (platformLinkEnabled)
        {
            try { midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel"); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
}
