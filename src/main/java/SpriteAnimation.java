/**
 * Plays one sprite animation chosen by index, holding position, current frame and a tick timer.
 * draw optionally advances the timer, which reads the frame's duration from the renderer's tables,
 * then asks the renderer to draw that frame relative to the camera. Choosing a different animation
 * restarts it at frame zero.
 */
public final class SpriteAnimation {

    public SpriteAnimation(Renderer renderer)
    {
        posX = 0;
        posY = 0;
        frameIndex = 0;
        finished = false;
        animIndex = 0;
        frameTimer = 0;
        offsetY = 0;
        keepDrawing = false;
        this.renderer = renderer;
        speed = 1;
        scale = 1;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void setAnimation(int anim)
    {
        if(anim != animIndex)
        {
            frameTimer = 0;
            frameIndex = 0;
            finished = false;
        }
        animIndex = anim;
    }

    public final void advanceFrame(boolean flag)
    {
        try
        {
            {
                // Each frame record holds five ints; the second one is the frame's duration.
                frameDuration = renderer.frameData[(renderer.animFrameStart[animIndex] + frameIndex) * 5 + 1];
                // A zero duration holds the current frame indefinitely; the timer does not
                // advance.
                if(frameDuration == 0)
                {
                    return;
                }

                // The timer grows by speed per call, so a duration of 6 at speed 2 moves on after
                // three calls.
                frameTimer += speed;
                if(frameTimer < frameDuration)
                {
                    return;
                }
                frameTimer = 0;
                frameIndex++;
                if(frameIndex < renderer.animFrameCount[animIndex])
                {
                    return;
                }
                // After the last frame, playback wraps to frame zero and finished is set, which
                // hides the sprite in draw unless keepDrawing is true.
                frameIndex = 0;
                finished = true;
                return;
            }
        }
        catch(Exception exception) {}
    }

    public final void draw(int cameraX, int cameraY, int k, boolean advance)
    {
        if(advance)
        {
            advanceFrame(advance);
        }
        if(keepDrawing || !finished)
        {
            // Scale multiplies only the x position; offsetY shifts only y.
            renderer.drawFrame(RenderLayers.target, animIndex, frameIndex, posX * scale - cameraX, (posY + offsetY) - cameraY);
        }
    }

    public int posX;
    public int posY;
    public int frameIndex;
    public boolean finished;
    public int animIndex;
    public int frameTimer;
    public int offsetY;
    public boolean keepDrawing;
    public Renderer renderer;
    public int speed;
    public int scale;
    public static int frameDuration = 0;
}
