public final class SpriteAnimator {
	public SpriteSheet sheet;

	public int posX;
	public int posY;
	public int offsetY;
	
	public int animIndex;   // current animation index
	public int frameIndex;   // current frame within animation
	public int frameTimer;   // timing counter
	public int speed;        // frame advance speed
	public int scale;        // multiplier applied to posX when drawing
	
	public boolean finished = false;   // true when animation ended
	public boolean looping = false;

	public static int currentDuration;

	public SpriteAnimator(SpriteSheet sh) {
		sheet = sh;
		speed = 1;
		scale = 1;
	}

	// set animator world position
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	// switch to another animation
	public final void setAnimation(int anim) {
		if (anim != animIndex) {
			frameTimer = 0;
			frameIndex = 0;
			finished = false;
		}

		animIndex = anim;
	}

	// advance the frame timer by speed, stepping to the next frame once its duration elapses
	public final void advanceFrame(boolean check) {
		try {
			// Frame records are five ints each, with the duration at slot 1, so frame 2 of an
			// animation starting at record 10 reads frameData[61].
			currentDuration = sheet.frameData[(sheet.animFrameStart[animIndex] + frameIndex) * 5 + 1];

			// hold frame
			if (currentDuration == 0) {
				return;
			}

			frameTimer += speed;

			// not enough time elapsed
			if (frameTimer < currentDuration) {
				return;
			}

			frameTimer = 0;
			frameIndex++;

			// advanced to next frame
			if (frameIndex < sheet.animFrameCount[animIndex]) {
				return;
			}

			// last frame reached, wrap to the first frame and set finished flag
			frameIndex = 0;
			// The frame index wraps to 0, so unless looping is set, draw hides the sprite from now
			// on.
			finished = true;
		} catch (Exception unused) {
			return;
		}
	}

	// render current frame, optionally advance animation first
	public final void draw(int cameraX, int cameraY, int ncpg, boolean advance) {

		if (advance) {
			advanceFrame(advance);
		}

		if (looping || !finished) {
			// Only posX is scaled, so a scale of 2 with posX 50 and cameraX 30 draws at x 70.
			sheet.drawFrame(GameEngine.graphics, animIndex, frameIndex, scale * posX - cameraX, posY + offsetY - cameraY);
		}
	}
}
