/**
 * Plays one animation from an AnimationData by tracking the chosen animation index, the current
 * frame and a tick count, then draws that frame relative to a camera point. draw can advance
 * playback through update first, and it hides the animation once finished unless persistent is
 * set.
 */
public final class AnimationPlayer {

    public int posX;
    public int posY;
    public AnimationData animation;
    public int offsetY;
    public int animIndex;
    public int frame;
    public int tickCount;
    public int speed;
    public int scale;
    public boolean finished;
    public boolean persistent;
    /**
     * Static, so it is shared by every player and overwritten by each update call.
     */
    public static int frameDuration;

    public AnimationPlayer(AnimationData data) {
        finished = false;
        persistent = false;
        animation = data;
        speed = 1;
        scale = 1;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Choosing a different index restarts at frame 0 and clears finished, while passing the
     * current index keeps progress.
     */
    public final void setAnimIndex(int idx) {
        if (idx != animIndex) {
            frame = 0;
            tickCount = 0;
            finished = false;
        }
        animIndex = idx;
    }

    public final void update(boolean enabled) {
        try {
            // each frame record holds 5 entries; entry 1 is the frame's duration
            frameDuration = animation.frameData[(animation.animFrameStart[animIndex] + frame) * 5 + 1];
            // A zero duration holds the frame forever. With duration 3 and speed 1, the frame
            // advances on the third update.
            if (frameDuration != 0) {
                tickCount += speed;
                if (tickCount >= frameDuration) {
                    tickCount = 0;
                    frame++;
                    // After the last frame, playback wraps to frame 0 and stays flagged finished.
                    if (frame >= animation.animFrameCount[animIndex]) {
                        frame = 0;
                        finished = true;
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void draw(int cx, int cy, int cy2, boolean advance) {
        if (advance) {
            update(advance);
        }
        if (!persistent && finished) {
            return;
        }
        // Only posX is multiplied by scale.
        animation.drawFrame(GameLoader.graphics, animIndex, frame, scale * posX - cx, posY + offsetY - cy);
    }
}
