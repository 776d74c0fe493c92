/**
 * Plays one animation from its owning sprite sheet. setAnimation picks the sequence, advanceFrame
 * steps it by counting ticks against each frame's delay, and draw may advance first and then
 * renders the current frame offset by the camera. The static delay is shared by all instances.
 */
final class Animator
{
  int originX;
  int originY;
  int offsetY;
  int animId;
  int frameIndex;
  int tickCount;
  int tickStep;
  int scale;
  boolean finished = false;
  boolean looping = false;
  SpriteSheet owner;
  static int currentDelay;

  Animator(SpriteSheet ownerSet)
  {
    this.owner = ownerSet;
    this.tickStep = 1;
    this.scale = 1;
  }

  final void setOrigin(int x, int y)
  {
    this.originX = x;
    this.originY = y;
  }

  final void setAnimation(int newId)
  {
    if (newId != this.animId) {
      this.tickCount = 0;
      this.frameIndex = 0;
      this.finished = false;
    }
    this.animId = newId;
  }

  final void advanceFrame(boolean force)
  {
    try
    {
      // Each frame record is five ints wide, and slot 1 holds its delay in ticks; a zero delay
      // keeps the frame from ever advancing.
      currentDelay = this.owner.frameData[((this.owner.animStartFrame[this.animId] + this.frameIndex) * 5 + 1)];
      if (currentDelay == 0) {
        return;
      }
      this.tickCount += this.tickStep;
      if (this.tickCount < currentDelay) {
        return;
      }
      this.tickCount = 0;
      this.frameIndex += 1;
      if (this.frameIndex < this.owner.animFrameCount[this.animId]) {
        return;
      }
      // After the last frame the index wraps and the animation is marked finished, e.g. with 3
      // frames index 3 becomes 0.
      this.frameIndex = 0;
      this.finished = true;
    }
    catch (Exception localException)
    {
    }
  }

  final void draw(int cameraX, int cameraY, int frameId, boolean autoAdvance)
  {
    if (autoAdvance)
      advanceFrame(autoAdvance);
    if ((!this.looping) && (this.finished))
      return;
    this.owner.drawFrame(RandomSource.currentGraphics, this.animId, this.frameIndex, this.originX * this.scale - cameraX, this.originY + this.offsetY - cameraY);
  }
}
