/*
 * Runs a two-choice prompt screen as a state machine that the caller steps with update and draws
 * with paint. State 0 allocates the image array, and state 1 loads one of three images per update.
 * State 2 shows the prompt with corner labels and waits for keys. State 4 shows the loaded images
 * in turn for a fixed time. update returns 1 or 2 for the chosen key, and 3 when the sequence
 * ends, at which point it drops the images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundPrompt
{
    private SoundPrompt(int screenWidth, int screenHeight, boolean flag)
    {
        frameOrder = new int[] {
            0, 1, 2
        };
        framePaths = (new String[] {
            "/standard/bbx.png", "/standard/sp.png", "/standard/cp.png"
        });
        // width and height are static, so each new instance overwrites the size used by all paint
        // calls.
        width = screenWidth;
        height = screenHeight;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        state = 0;
    }

    public SoundPrompt(int screenWidth, int screenHeight)
    {
        this(screenWidth, screenHeight, true);
    }

    private static void clearBackground(Graphics g)
    {
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
    }

    public final int update(int keys)
    {
        int result = advance(keys);
        if(result == 3)
        {
            for(int i = 0; i < frames.length; i++)
                frames[i] = null;

            frames = null;
            framePaths = null;
        }
        return result;
    }

    private int advance(int keys)
    {
        switch(state)
        {
        case 0:
            frames = new Image[framePaths.length];
            frameIndex = 0;
            state = 1;
            elapsed = 0;
            break;

        case 1:
            // One image per call spreads the loads over three updates. A failed load prints its
            // trace and leaves that slot null.
            if(frameIndex < frames.length)
            {
                try
                {
                    frames[frameIndex] = Image.createImage(framePaths[frameIndex]);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
                frameIndex++;
            } else
            {
                state = 2;
            }
            break;

        case 2:
            // 0x40 and 0x10 are tested before 0x80, so if both kinds of bit are set the result is
            // 1.
            if((keys & 0x40) != 0 || (keys & 0x10) != 0)
            {
                state = 4;
                return 1;
            }
            if((keys & 0x80) != 0)
            {
                state = 4;
                return 2;
            }
            break;

        case 4:
            // Each update adds 30, so the 201st call in state 4 is the first to return 3 (6030 >
            // 6000).
            elapsed += 30;
            if(elapsed > 6000)
                return 3;
            break;
        }
        return 0;
    }

    public final void paint(Graphics g)
    {
        clearBackground(g);
        switch(state)
        {
        case 0:
            return;

        case 1:
            g.setColor(0);
            g.drawString("开启声音?", width / 2, height / 2 + 20, Graphics.TOP | Graphics.HCENTER);
            drawDialogFrame(g, width, height);
            return;

        case 2:
            g.setColor(0);
            // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which put the labels in the
            // lower corners.
            g.drawString("是", 1, height - 1, 36);
            g.drawString("否", width - 1, height - 1, 40);
            g.drawString("开启声音?", width / 2, height / 2 + 20, Graphics.TOP | Graphics.HCENTER);
            drawDialogFrame(g, width, height);
            return;

        case 4:
            // elapsed / 2000 advances the image every 2000 units; for example, 4500 gives index 2.
            // The < 6000 guard keeps the index inside frameOrder.
            if(elapsed < 6000)
                g.drawImage(frames[frameOrder[elapsed / 2000]], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            break;

        default:
            return;
        }
    }

    public static int getStatus()
    {
        return 0;
    }

    private static void drawDialogFrame(Graphics g, int width, int height)
    {
        // A 66 px box at half-width minus 32 and half-height minus 48. For example, 176x208 gives
        // left 56 and top 56.
        int left = (width >> 1) - 32;
        int top = (height >> 1) - 48;

        g.setColor(0x505050);
        g.fillRoundRect(left - 1, top - 1, 33 * 2, 33 * 2, 8 * 2, 8 * 2);

        g.setColor(0xffffff);
        g.fillRoundRect(left, top, 32 * 2, 32 * 2, 8 * 2, 8 * 2);

        g.setColor(0x58b4);
        g.fillRoundRect(left + 2, top + 2, 30 * 2, 30 * 2, 8 * 2, 8 * 2);

        g.setColor(0x505050);
        top += 2;

        g.fillArc(left + 12, top + 36, 16, 16, 0, 360);
        g.fillArc(left + 36, top + 32, 16, 16, 0, 360);
        g.drawLine(left + 12 + 8, top + 36 + 8, left + 12 + 16, top + 36 + 8);
        g.drawLine(left + 36 + 8, top + 32 + 8, left + 36 + 16, top + 32 + 8);
        g.fillRect(left + 24, top + 12, 24 - 20, 34);
        g.fillRect(left + 24, top + 12, 24, 4);
        g.fillRect(left + 48, top + 12, 4, 26);

        // The same shapes are redrawn in white, 2 px up and left of the gray pass, which leaves
        // the gray visible as a shadow.
        g.setColor(0xffffff);
        left -= 2;
        top -= 2;

        g.fillArc(left + 12, top + 36, 16, 16, 0, 360);
        g.fillArc(left + 36, top + 32, 16, 16, 0, 360);
        g.fillRect(left + 24, top + 12, 24 - 20, 34);
        g.fillRect(left + 24, top + 12, 24, 4);
        g.fillRect(left + 48, top + 12, 4, 26);
    }

    public static int width;
    public static int height;

    private static Font font;
    private int frameIndex;
    private int elapsed;
    private Image frames[];
    private int frameOrder[];
    private String framePaths[];
    private int state;
}
