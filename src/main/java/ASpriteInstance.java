/**
 * Tracks one sprite's screen position and its playback state within an animation. updateAnim adds
 * the speed to a tick counter until it reaches the current frame's duration, then moves to the
 * next frame, wrapping to frame 0 and marking the animation finished. draw can advance first, then
 * paints the current frame offset by the camera, skipping the paint once finished unless looping
 * is set.
 */
final class ASpriteInstance
{
    ASprite		  m_sprite;
    int 		  m_iX, m_iY;
    int           m_iZ;
    int           m_iCurrent_anim;
    int 		  m_iCurrent_frame;
    int 		  m_iCurrent_time;
    int 		  m_iAnim_speed;
    int 		  m_iSign;

    boolean       m_isAnimFinished = false;
	boolean       m_isNeedLoop     = false;

    static int    s_iTime;

    ASpriteInstance(ASprite spr)
    {
        m_sprite    = spr;
        m_iAnim_speed = 1;
        m_iSign     = 1;
    }

	
	final void setPosition(int x, int y)
    {
        m_iX = x;
        m_iY = y;
    }
    final void setAnim(int anim)
    {
        // Switching to a different animation restarts at frame 0 and clears the finished flag;
        // setting the same animation again keeps its progress.
        if(anim!=m_iCurrent_anim)
        {
            m_iCurrent_time = 0;
            m_iCurrent_frame = 0;
            m_isAnimFinished = false;
        }

        m_iCurrent_anim = anim;
    }


    final void updateAnim( boolean isDraw )
    {
        try
        {
            // each aframe entry has 5 values; offset 1 is the frame duration
            s_iTime = m_sprite._aframes[(m_sprite._anims_af_start[m_iCurrent_anim]+m_iCurrent_frame)*5+1];
            // A zero duration holds the current frame indefinitely.
            if( 0 ==  s_iTime )
            {
                return ;
            }

            m_iCurrent_time += m_iAnim_speed;
            if( m_iCurrent_time < s_iTime)
            {
                return ;
            }
            m_iCurrent_time = 0;

            m_iCurrent_frame ++;

            // With 3 frames, stepping from frame 2 gives 3, which wraps to 0 and sets finished.
            if( m_iCurrent_frame < m_sprite._anims_naf[m_iCurrent_anim])
                return ;
            m_iCurrent_frame = 0;
            
            m_isAnimFinished = true;
            return ;
        }
        catch (Exception e){}

    }

    final void draw( int iCameraX, int iCameraY, int iClipRect, boolean bUpdate )
    {
        if(bUpdate)
            updateAnim( bUpdate );
		
		if(!m_isNeedLoop)
		{
			if( m_isAnimFinished )
				return ;
		}

        // X is multiplied by m_iSign before the camera is subtracted; m_iZ shifts the vertical
        // position.
        m_sprite.PaintAFrame( cGame.s_g, m_iCurrent_anim, m_iCurrent_frame, m_iX*m_iSign - iCameraX, m_iY+m_iZ-iCameraY  );
    }
};
