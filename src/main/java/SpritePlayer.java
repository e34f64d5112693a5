/*
 * Plays animation 0 of a scene's first named entry: setup looks up its draw state and length,
 * advance steps the frame counter, and paint stores that frame in the state before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePlayer 
{
private SpriteScene scene;
private int[] currentState=null;
public int frameLength=0;
public int frameIndex=0;
private int entryIndex=0;

public SpritePlayer(){
}

public SpritePlayer(SpriteScene scene_){
	
	setSource(scene_);
}



private void setSource(SpriteScene scene_)
{
	scene = scene_;
	if (scene.getEntryCount() > 0) playEntry(0);
}
private void advanceFrame()
{
	frameIndex++;
	// Clamps instead of wrapping, so the last frame repeats.
	if (frameIndex > frameLength) frameIndex=frameLength;
}
private void playEntry(int entry)
{
	entryIndex = entry;
	currentState = scene.findEntry(scene.getEntryName(entryIndex));
	frameLength = scene.getAnimLength(currentState);
	frameIndex = 0;
}
public final void paint(Graphics g)
{
	currentState[7]=frameIndex;
	scene.draw(g,currentState);
}
public final void advance()
{
	advanceFrame();
}
}
