/*
 * Runs a set of promotional pages inside a MIDlet, built from application properties and a chunked
 * resource library. initialize reads the properties through readAndParseURLs and decides which of
 * nine page slots are valid and what link each one holds. enterIGP resets navigation. The host
 * then calls updateIGP with key codes and paintIGP with a Graphics, and both follow CurrentState:
 * 0 loads one resource step per update, 1 shows and navigates the pages, and 3 frees everything
 * and signals exit. Text is drawn with a bitmap font and a per-language UTF-8 string table, both
 * read from the library. updatePointer turns taps into the same key codes, and a chosen link is
 * left in URLPlatformRequest for the caller to open.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class IGP
{

    /**
     * Resource path of the open library. When chunks were not preloaded, Lib_GetData reopens this
     * path for every read.
     */
    static String _lib_sFileName;
    /**
     * Number of entries in the offset table. There is one chunk fewer, because the last offset
     * only marks where the final chunk ends.
     */
    static int _lib_nChunks;
    /**
     * Chunk start offsets, read little-endian, counted from the end of the header, which is 2 +
     * 4*_lib_nChunks bytes long.
     */
    static int[] _lib_pOffset;
    /**
     * Preloaded chunk bytes, or null when the library was opened without preloading. An entry
     * stays null when its chunk is empty.
     */
    static byte[][] _lib_pData;
    /**
     * Shared read cursor for readUnsignedShort, readByte and readImage. Callers reset it to 0
     * before parsing a new buffer, so only one buffer can be parsed at a time.
     */
    static int dataOffset;
    /**
     * Glyph table indexed by character code. Each row holds x, y, width and height inside the font
     * image as signed bytes, which are masked with 0xff when drawing.
     */
    private static byte[][] fontDescriptor;
    /**
     * Height of the space glyph. drawString uses it as the line height and the list layout uses
     * twice it as the minimum row height.
     */
    private static int fontHeight;
    /**
     * Index 0 is the font image as stored and index 1 is the copy with black recoloured to red.
     * drawColor selects between them.
     */
    private static Image[] fontImage;
    /**
     * Index into fontImage for the glyphs that follow. drawString resets it to 0 on return, so
     * callers set it to 1 just before each call that should be red.
     */
    static int drawColor;
    /**
     * Pixel width of each line, filled by drawString's measuring pass. enterIGP sizes it to 11,
     * which covers ten line breaks.
     */
    static int[] s_line_w;
    /**
     * Total height of the last string given to drawString. Callers read it after a measure-only
     * call.
     */
    static int s_text_h;
    /**
     * Width of the widest line of the last string given to drawString.
     */
    static int s_text_w;

     /**
      * Fills rows y to y+h-1 with horizontal lines, clipped to the screen. The blend uses the
      * absolute row j: rows above SCREEN_HEIGHT/2 go from edgeColor toward middleColor, the middle
      * row is middleColor, and rows below head back to edgeColor. With height 320, row 80 is
      * halfway between the two colours.
      */
     static final void drawGradient(Graphics g, int x, int y, int w, int h, int edgeColor, int middleColor)
     {
         // Extract each color component individually and remember the original 
         // value those colors since the 'for' loop will modify them.
         int eR = edgeColor >> 16;
         // Red is taken without a mask, so colours are expected as 0xRRGGBB with the top byte
         // clear.
         int eG = (edgeColor >> 8) & 0xFF;
         int eB = (edgeColor) & 0xFF;
         int mR = middleColor >> 16;
         int mG = (middleColor >> 8) & 0xFF;
         int mB = (middleColor) & 0xFF;
         
         // Only the far edges are clipped; x and y are not checked against zero.
         if (y + h > SCREEN_HEIGHT)
             h = SCREEN_HEIGHT - y;

         if (x + w > SCREEN_WIDTH)
             w = SCREEN_WIDTH - x;
            
         // Color component differences, spread over half the screen height.
         int deltaR = mR - eR;
         int deltaG = mG - eG;
         int deltaB = mB - eB;

         // The base starts at the edge colour and switches to the middle colour at the centre row,
         // so the lower half interpolates from the middle back toward the edge.
         int r = eR;
         int g_ = eG;
         int b = eB;

         for (int j = y; j < y + h; j++)
         {
             int blendFactor;
             if (j < SCREEN_HEIGHT / 2)
             {
                 // interpolate from the first color towards the second one
                 blendFactor = j;
             }
             else if (j == SCREEN_HEIGHT / 2)
             {
                 // draw the second color and use it as the new base color.
                 r = mR;
                 g_ = mG;
                 b = mB;
                 blendFactor = 0;
             }
             else // if(j > SCREEN_HEIGHT / 2)
             {
                 // interpolate back from the second color towards the first one
                 blendFactor = SCREEN_HEIGHT / 2 - j;
             }

             // Example: edge 0x000000 and middle 0x0000FF give deltaB 255. Row 80 gets blue
             // 255*80/160 = 127 and row 160 gets 255. Row 240 gets 255 + 255*(-80)/160 = 128,
             // because the division truncates toward zero.
             g.setColor(r + (deltaR * blendFactor) / (SCREEN_HEIGHT / 2), g_ + (deltaG * blendFactor) / (SCREEN_HEIGHT / 2), b + (deltaB * blendFactor) / (SCREEN_HEIGHT / 2));
             // drawLine includes both end points, so each line covers w+1 pixels.
             g.drawLine(x, j, x + w, j);
         }
     }

     /**
      * Draws a white outline 6 pixels high, centred horizontally at iY, and a red fill 3 pixels
      * high set 2 pixels inside the outline. The fill width is proportional to iProgress/iTotal.
      * Progress above iTotal is capped, and iTotal must not be zero.
      */
     final static void drawProgressBar(Graphics iGraph, int iY, int iWidth, int iProgress, int iTotal)
    {
        if( iProgress>iTotal)
            iProgress=iTotal;
        
        int     iLeft=(SCREEN_WIDTH-iWidth)/2;
        
        iGraph.setColor(0x00FFFFFF);
        iGraph.drawRect(iLeft, iY, iWidth, 6);
        
        iWidth-=2;
        iWidth-=2;
        // Multiplying before dividing keeps precision. For width 180 and progress 7 of 14 the fill
        // is 176*7/14 + 1 = 89 pixels. Progress -1, before the first load step, gives -11, and
        // MIDP fillRect draws nothing for a width of zero or less.
        iWidth = iWidth * iProgress/iTotal + 1;
        
        iGraph.setColor(0x00FF0000);
        
        iGraph.fillRect(iLeft+1+1, iY+1+1, iWidth, 3);    
    }

    /**
     * Opens a chunk library laid out as a 2-byte little-endian entry count, that many 4-byte
     * little-endian offsets, and then the chunk data. Any previous library is closed first. With
     * bPreLoad the chunk bytes go into _lib_pData, so later reads need no stream; otherwise only
     * the table is kept. A missing resource or a failed read is logged and returns false.
     */
    final static boolean Lib_Open(String sFileName, boolean bPreLoad)
    {
        Lib_Close();
        _lib_sFileName = sFileName;
        try 
        {
            System.gc();
            InputStream inputstream="a".getClass().getResourceAsStream(sFileName);
            System.gc();
            // Example: the bytes 0x0C 0x00 give 12 entries, which describe 11 chunks.
            _lib_nChunks=(inputstream.read()&0xff)+((inputstream.read()&0xff)<<8);
            _lib_pOffset = new int[_lib_nChunks];

            int i = 0; do
            {
                if(i>=_lib_nChunks) break;
                _lib_pOffset[i]=  (inputstream.read()&0xff);
                _lib_pOffset[i]+=((inputstream.read()&0xff)<<8);
                _lib_pOffset[i]+=((inputstream.read()&0xff)<<16);
                _lib_pOffset[i]+=((inputstream.read()&0xff)<<24);
                i++;
            }
            while(true);
            if( bPreLoad )
            {
                _lib_pData = new byte[_lib_nChunks][];
                int size;
                                             
                // Chunks are read back to back from the position just after the table. The stored
                // data therefore lines up with Lib_GetData's seek positions when the first offset
                // is 0 and the chunks are contiguous.
                for(i = 0; i>=0 && i<_lib_nChunks-1; i++)
                {
                    size=_lib_pOffset[i+1]-_lib_pOffset[i];
                    if( size>0 )
                    {
                        _lib_pData[i]=new byte[size];
                        // readFully blocks until size bytes arrive or throws EOFException. That
                        // exception ends the open with false.
                        new DataInputStream(inputstream).readFully(_lib_pData[i]);
                    }
                }
            }
            inputstream.close();
            System.gc();
            return true;
        }
        catch (Exception exception) {
            System.out.println("Exception in Lib_Openn( " + sFileName + ") : " + exception.toString());
        }
        return false;
    }

    /**
     * Drops every library reference so the loaded chunks can be collected. Afterwards Lib_GetData
     * returns null, because _lib_nChunks is 0.
     */
    static final void Lib_Close()
    {
        _lib_sFileName = null;
        _lib_pOffset = null;
        _lib_pData = null;
        _lib_nChunks = 0;
        System.gc();
    }
    
    /**
     * Returns chunk idx, or null when idx is outside 0 to nChunks-2 or the chunk is empty. If the
     * library was preloaded, bCopy true gives a private copy and bCopy false gives the shared array.
     * Otherwise the resource is reopened and read each time.
     */
    static final byte[] Lib_GetData(int idx, boolean bCopy)
    {
        byte[] data = null;
        if(idx<0 || idx>=_lib_nChunks-1) return data;
        int size=_lib_pOffset[idx+1]-_lib_pOffset[idx];
        if(size==0) return null;
        if(_lib_pData!=null)
        {
            if(bCopy)
            {
                data = new byte[size];
                System.arraycopy(_lib_pData[idx], 0, data, 0, size);
                return data;
            }
            else return _lib_pData[idx];
        }
        data = null;
        try
        {
            InputStream inputstream=null;
            inputstream="a".getClass().getResourceAsStream(_lib_sFileName);
            DataInputStream in = new DataInputStream(inputstream);
            // The skip covers the 2-byte count, the offset table and the chunk offset. With 12
            // entries and an offset of 500 it skips 2 + 48 + 500 = 550 bytes.
            in.skipBytes(2 + 4 * _lib_nChunks + _lib_pOffset[idx]);
            data = new byte[size];
            in.readFully(data);
            inputstream.close();
        }
        catch (Exception exception) {
            System.out.println("Exception in Lib[" + _lib_sFileName + "]->GetData(" + idx + ", " + bCopy + ") : " + exception.toString());
        }
        System.gc();
        return data;
    }

    /**
     * Reads two bytes at dataOffset, low byte first, and advances the cursor by 2. The bytes 0x34
     * 0x12 give 0x1234.
     */
    static final int readUnsignedShort(byte[] data)
    {
        return (data[dataOffset++]&0xff) + ((data[dataOffset++]&0xff) << 8);
    }
    
    /**
     * Advances dataOffset by 1. The value stays signed, so 0xFF comes back as -1 and callers mask
     * it.
     */
    static final byte readByte(byte[] data)
    {
        return (byte)(data[dataOffset++]&0xff);
    }
    
    /**
     * Reads a 2-byte length, then decodes that many bytes at dataOffset as an image. The cursor
     * ends just after the image, so images packed back to back can be read one after another.
     * Image.createImage throws if the bytes are not a decodable image.
     */
    static final Image readImage(byte[] data)
    {
        int size = readUnsignedShort(data);
        Image image = Image.createImage(data, dataOffset, size);
        dataOffset += size;
        return image;
    }

    /**
     * Scans byte by byte for the four ASCII characters of chunkId and returns the index of the
     * chunk type, or -1. The chunk's 4-byte length sits just before that index and its data starts
     * at +4. Positions from end-4 on are not tested.
     */
    private static final int getPNGChunkOffset(byte[] data, int start, int end, String chunkId)
    {
   		for(int idx = start;idx<end - 4;idx++)
        {
    		if((data[idx]&0xff) == chunkId.charAt(0) && (data[idx+1]&0xff) == chunkId.charAt(1) && (data[idx+2]&0xff) == chunkId.charAt(2) && (data[idx+3]&0xff) == chunkId.charAt(3))
            {
    			return idx;  
    		}
    	}
    	return -1;
    }

    /**
     * Recolours one palette entry and builds a second image from the same PNG bytes. Only the
     * first palette entry whose tRNS alpha byte is nonzero (entries past the tRNS data are opaque)
     * and whose RGB equals oldColor is replaced. The buffer is patched in place and then restored,
     * so the array shared through Lib_GetData keeps its loaded content. Returns null when PLTE or
     * tRNS is missing or no entry matches.
     */
    private static final Image createImageFromPal(byte[] data, int start, int end, int oldColor, int newColor)
    {
    	int indexPLTE = getPNGChunkOffset(data, start, end, "PLTE");
    	int indexTRNS = getPNGChunkOffset(data, start, end, "tRNS");
    	Image _img = null;
    	if(indexPLTE > 0 && indexTRNS > 0)
        {
    		// Reads the 4-byte PLTE length big-endian, like ArrayToInt. A length of 768 bytes
    		// means 256 RGB entries.
    		int chunkSize = (data[indexPLTE - 4] << 24 & 0xFF000000) + (data[indexPLTE - 3] << 16 & 0x00FF0000) + (data[indexPLTE - 2] << 8 & 0x0000FF00) + (data[indexPLTE - 1] << 0 & 0x000000FF);
    		int trnsSize = ArrayToInt(data, indexTRNS - 4, 4);
    		int red;
    		int green;
    		int blue;
    		for(int i = 0;i < chunkSize / 3;i++)
            {
    			// An entry is skipped only when its tRNS alpha byte is 0, so fully transparent
    			// colours keep their RGB.
    			if(i >= trnsSize || data[indexTRNS + 4 + i] != 0)
                {
    				red = (oldColor & 0x00FF0000) >> 16 & 0x00FF;
    				green = (oldColor & 0x0000FF00) >> 8 & 0x0000FF;
    				blue = (oldColor & 0x000000FF)  & 0x0000FF;
    				if((data[indexPLTE + 4 + 3*i] & 0xFF) == red && (data[indexPLTE + 4 + 3*i + 1] & 0xFF) == green && (data[indexPLTE + 4 + 3*i + 2] & 0xFF) == blue)
                    {
    					// The entry's colour and the chunk CRC are saved so the buffer can be
    					// restored after decoding.
    					int originalColor = ArrayToInt(data, indexPLTE + 4 + 3*i, 3);  
    					IntToArray(data, indexPLTE + 4 + 3*i, 3, newColor);
    					// The CRC covers the 4-byte chunk type plus the palette data, not the
    					// length, as PNG requires. Without a matching CRC a decoder can reject the
    					// patched palette.
    					byte[] plte = new byte[chunkSize+4];
    					System.arraycopy(data, indexPLTE, plte, 0, chunkSize + 4);
    					// Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320
    					// each time an entry matches.
    					long[] crcTable = new long[256];
    					for (int n = 0; n < 256; n++)
                        {
    						long c = n;
    						for (int k = 0; k < 8; k++)
                            {
    							if ((c & 1) == 1)
    								c = 0xedb88320L ^ (c >> 1);
    							else
    								c = c >> 1;
    						}
    						crcTable[n] = c;
    					}
    					long crc = 0xFFFFFFFFL;
    					for (int i1 = 0; i1 < plte.length; i1++)
                        {
    						// Table-driven CRC update, one byte at a time. The & 0xff drops the
    						// sign extension of the byte.
    						crc = crcTable[(int) ((crc ^ plte[i1]) & 0xff)] ^ (crc >> 8);
    					}					
    					// Applies the final complement. The int cast keeps the low 32 bits, which
    					// are written big-endian right after the palette data.
    					long finalCrc = crc ^ 0xFFFFFFFFL;
    					int originalCrc = ArrayToInt(data, indexPLTE + 4 + chunkSize, 4);
    					IntToArray(data, indexPLTE + 4 + chunkSize, 4, (int)finalCrc);
    					System.gc();
    					// The end parameter is passed to createImage as the length argument,
    					// counted from start.
    					_img = Image.createImage(data, start, end);
    					IntToArray(data, indexPLTE + 4 + 3*i, 3, originalColor);
    					IntToArray(data, indexPLTE + 4 + chunkSize, 4, originalCrc);
    					return _img;
    				}       
    			}
    		}	
    	}
    	return _img;  
    }

    /**
     * Writes the low nbel bytes of value big-endian at start. Value 0xFF0000 with nbel 3 gives FF
     * 00 00.
     */
    static final void IntToArray(byte[] array, int start, int nbel, int value)
    {
       for(int i = nbel-1;i >= 0; i--)
       {
    	   array[start + nbel - 1 - i] = (byte)((value & (255 << 8*i)) >> 8*i);
       }
    }

    /**
     * Reads nbel bytes big-endian, masking each shifted byte to remove sign extension. The bytes
     * 00 00 03 00 give 768. With nbel 4, a first byte of 0x80 or more yields a negative int.
     */
    static final int ArrayToInt(byte[] array, int start, int nbel)
    {
    	int value = 0;
    	for (int i = nbel-1; i >= 0; i--)
        {
    		value += (array[start + nbel - 1 - i] << 8*i) & (255 << 8*i);   	  		
    	}
    	return value;
    }

    /**
     * Extra pixels between glyphs. drawString subtracts one spacing per line, so the last glyph on
     * a line carries none.
     */
    static int char_spacing = 0;
    /**
     * Extra pixels between lines. drawString also moves the first line down by half of the total
     * line gaps.
     */
    static int line_spacing = 0;
    /**
     * One-shot flag. The next drawString only measures and then clears it, so that call may pass a
     * null Graphics.
     */
    static boolean bDetermineSizeOnly;

    /**
     * Returns string i from the loaded table. A null entry comes back as the text "null", because
     * StringBuffer.append writes that for null.
     */
    public static final String getString(int i)
    {
        return new StringBuffer().append("").append(_StrMgr_Pack[i]).toString();
    }
    
    /**
     * Reads the string table, so it needs loadResources step 2 to have run.
     */
    static final void drawString(int textId, Graphics g, int x, int y, int anchor)
    {
        drawString(_StrMgr_Pack[textId], g, x, y, anchor);
    }

    /**
     * Draws s with the bitmap font in two passes. The first pass measures each line into s_line_w
     * and sets s_text_w and s_text_h. The second draws glyph by glyph, each with drawRegion from
     * fontImage[drawColor] under a glyph-sized clip. A newline starts a new line while fewer than
     * ten breaks have been seen. A character 0 makes the next character the font image index.
     */
    static final void drawString(String s, Graphics g, int x, int y, int anchor)
    {
        int line = 0;

        s_line_w[0] = 0;

        s_text_w = 0;
        char chars[] = s.toCharArray();
        int length = s.length();

        for(int idx = 0; idx < length; idx++)
        {
            char c;
            // In the measuring pass, characters 0 and 1 add no width, so the colour pairs 0,0 and
            // 0,1 do not affect layout.
            if((c = chars[idx]) == '\n' && line < 10)
            {
                s_line_w[line] -= char_spacing;
                if(s_line_w[line] > s_text_w)
                {
                    s_text_w = s_line_w[line];
                }
                s_line_w[++line] = 0;
            }
            else if(c != 0 && c != '\001')
            {
                s_line_w[line] += fontDescriptor[c][2] + char_spacing;
            }
        }

        int drawLine = 0;
        s_line_w[line] -= char_spacing;
        if(s_line_w[line] > s_text_w)
        {
            s_text_w = s_line_w[line];
        }
        // Example: three lines with fontHeight 12 and line_spacing 2 give a height of 3*12 + 2*2 =
        // 40.
        s_text_h = (line + 1) * fontHeight + line * line_spacing;

        if(bDetermineSizeOnly)
        {
            bDetermineSizeOnly = false;
            return;
        }

        // With line_spacing 2 and three lines, drawing starts 2 pixels below y.
        int drawY = y + (line_spacing * line) / 2;

        // Anchor bit 0x20 is Graphics.BOTTOM and bit 2 is VCENTER. With s_text_h 40 and VCENTER,
        // drawing starts 20 pixels above y.
        if((anchor & 0x20) != 0)
            drawY -= s_text_h;
        else if((anchor & 2) != 0)
        {
            drawY -= s_text_h >> 1;
        }

        int drawX = x;

        boolean newLine = true;

        for(int idx = 0; idx < length; idx++)
        {
            char ch = chars[idx];

            if(newLine)
            {
                drawX = x;

                // Bit 8 is RIGHT and bit 1 is HCENTER. Each line is offset by its own width, so
                // centred text is centred line by line.
                if((anchor & 8) != 0)
                    drawX -= s_line_w[drawLine];
                else if((anchor & 1) != 0)
                {
                    drawX -= s_line_w[drawLine] >> 1;
                }
                newLine = false;
            }

            if(ch == '\n' && drawLine < 10)
            {
                drawY += fontHeight + line_spacing;
                drawLine++;
                newLine = true;
            }
            else if(ch == 0)
            {
                // the next character selects the font color
                if(idx < length - 1)
                {
                    idx++;
                    ch = chars[idx];

                    // The character's code becomes the fontImage index, so only 0 and 1 select an
                    // existing image.
                    drawColor = ch;
                }
            }
            else
            {
                // The clip confines drawRegion to one glyph. Anchor 20 is TOP|LEFT.
                g.setClip(drawX, drawY, fontDescriptor[ch][2] & 0xff, fontDescriptor[ch][3] & 0xff);
                g.drawRegion(fontImage[drawColor], fontDescriptor[ch][0] & 0xff, fontDescriptor[ch][1] & 0xff, 
                    fontDescriptor[ch][2] & 0xff, fontDescriptor[ch][3] & 0xff, 0, drawX, drawY, 20);
                drawX += (fontDescriptor[ch][2] & 0xff) + char_spacing;
            }
        }

        // Restores the full-screen clip and the default font image, so colour changes last for one
        // call only.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawColor = 0;
    }

    public static final String insertNewLine(int textId, int width)
    {
        return insertNewLine(getString(textId), width);
    }
    /**
     * Text that already holds a newline, fits, or has no space after its first character is
     * returned unchanged. Otherwise the break goes at the last space before the width is exceeded
     * (or after the first word, if that alone is too wide), and the rest is wrapped recursively.
     */
    public static final String insertNewLine(String s, int width)
    {
        if(s.indexOf("\n") != -1)
        {
            return s;
        }
        if(getStringWidth(s) <= width)
        {
            return s;
        }

        int start = 0;
        int lastSpace = 0;
        int space;

        while((space = s.indexOf(' ', start)) != -1) 
        {
            start = space + 1;

            if(lastSpace > 0 && getStringWidth(s.substring(0, space)) > width)
            {
                // Splits at the previous space and wraps the remainder with a recursive call.
                return new StringBuffer().append(s.substring(0, lastSpace)).append("\n").append(insertNewLine(s.substring(lastSpace + 1, s.length()), width)).toString();
            }
            lastSpace = space;
        }
        if(lastSpace == 0)
            return s;
        // The part after the last space is appended without another width check.
        return new StringBuffer().append(s.substring(0, lastSpace)).append("\n").append(s.substring(lastSpace + 1, s.length())).toString();
    }
    /**
     * Adds up glyph widths for the whole string as one line, without char_spacing and skipping
     * newline and 0.
     */
    public static final int getStringWidth(String s)
    {
        s.toCharArray();
        int width = 0;
        for(int idx = 0; idx < s.length(); idx++)
        {
            char c;
            if((c = s.charAt(idx)) != '\n' && c != 0)
            {
                width += 0 + fontDescriptor[c][2];
            }
        }
        return width;
    }

    /**
     * Must run before enterIGP, because it sets MidletInstance and the page tables the other
     * methods read. Step 14 is the last loadResources step, so loading takes 15 updates.
     */
    public static final void initialize(MIDlet midlet)
    {
        MidletInstance = midlet;
        readAndParseURLs();
        TotalLoadingSteps = 14;
    }

    /**
     * Checks a property value against flag bits. Bit 1 rejects null and empty values, bit 2
     * rejects "DEL", and bit 4 rejects "NO" and "0", ignoring case. Example: checkURL(" del ", 2)
     * is false, while checkURL(null, 6) is true.
     */
    static final boolean checkURL(String url, int checkFlag)
    {
        if( url==null )
        {
            if( (checkFlag&0x01)==0 )
                 return true;
            else return false;
        }
        // Trimming first makes blank values count as empty and lets padded keywords still match.
        url = url.trim();

        if( 
             (((checkFlag&0x01)!=0) && url.length()== 0)
           ||(((checkFlag&0x02)!=0) && url.toUpperCase().compareTo("DEL")== 0)
           ||(((checkFlag&0x04)!=0) && ((url.toUpperCase().compareTo("NO")==0) || (url.toUpperCase().compareTo("0")==0)))
          ) return false;

        return true;
    }

    
    /**
     * Property prefixes indexed by whichList. parseList appends "-" and an item key, and uses the
     * bare prefix for the last item.
     */
    static final String[] PAGE_LIST_PREFIXES = { "URL-WN", "URL-BS", "URL" };
    /**
     * Link template containing XXXX. When it is present, readAndParseURLs switches on redirection
     * mode.
     */
    static String   s_URL_TEMPLATE_GAME;
    /**
     * True when the template property was found. Links then come from redirection lists instead of
     * URL- properties.
     */
    static boolean  b_useIGPRedir;
    /**
     * Version text appended as "&ver=" when a link is selected, under the conditions checked in
     * updateIGP.
     */
    static String   s_igpVersion;
    /**
     * Decoded strings by id. Entries of zero length or with bad UTF-8 stay null.
     */
    static String[] _StrMgr_Pack;
    /**
     * End offset of each string in the decoded data, treated as unsigned 16-bit.
     */
    static short[]  _StrMgr_Offsets;
    /**
     * Counts painted frames while a pressed arrow is shown. Once it exceeds 4, both arrows return
     * to normal.
     */
    static int      _arrowPressedCounter;
    /**
     * Set by a left page change so paintIGP draws the pressed left arrow image.
     */
    static boolean  _redArrowLeft;
    /**
     * Set by a right page change so paintIGP draws the pressed right arrow image.
     */
    static boolean  _redArrowRight;
    /**
     * Fill colour of the flashing button box, set to red by initPage.
     */
    static int      s_box_color;

    /**
     * redirections is a ";"-separated list of KEY=value. The value for catalog is put in place of
     * "XXXX" in param: "AB=1;CD=34" with "CD" and "p=XXXX&q" gives "p=34&q". Empty, "0" or "NO"
     * give "". "DEL", or catalog "OP", returns the raw value. Any exception, such as param without
     * XXXX, gives "".
     */
    private static final String getRedirLink(String redirections, String catalog, String param)
    {
        String res = "";
        try
        {
            if( param==null || redirections==null || catalog==null )
                return res;

            // Builds the key to look for, such as "CD=" when catalog is "CD".
            String key = new StringBuffer().append(catalog).append("=").toString();
            int i = redirections.indexOf(key);

            param = param.trim();
            if( i<0 || param.length() <=0 )
                return res;

            int j = i+catalog.length()+1;

            int k = redirections.indexOf(";",j);
            if( k<0 )
                k = redirections.length();

            res = redirections.substring(j,k);
            res = res.trim();

            if( (res.length()==0) || (res.compareTo("0"))==0 || (res.toUpperCase().compareTo("NO"))==0 )
            {
                res = "";
                return res;
            }
            if(  (res.toUpperCase().compareTo("DEL"))==0 || catalog.compareTo("OP")==0 )
                return res;

            int l = param.indexOf("XXXX");
            res = new StringBuffer().append(param.substring(0,l)).append(res).append(param.substring(l + "XXXX".length())).toString();
        }
        catch( Exception e ) {   res = "";  }
        return res;
    }
    
    /**
     * Sets PageURLs[page] from the redirection list under redirectionKey, placed into
     * redirectionParam, or from the property "URL-" plus entry. It adds page to ValidPagesIdx when
     * checkURL accepts the URL with validateFlags. Without flag 4, a value of "NO" or "0" still
     * counts the page but is blanked, so initPage shows no button. With flag 1 clear, a null URL
     * passes and the page is counted before the following toUpperCase throws.
     */
    private static final void parseSplash(int page, String entry, int validateFlags,String redirectionKey,String redirectionParam)
    {
        try
        {
            if( b_useIGPRedir )
                    PageURLs[page] = getRedirLink(MidletInstance.getAppProperty(redirectionKey),entry, redirectionParam);
            else    PageURLs[page] = MidletInstance.getAppProperty(new StringBuffer().append("URL-").append(entry).toString());

            if( !checkURL(PageURLs[page],validateFlags))
                 return;

            ValidPagesIdx[ValidPages++] = page;
            if( (PageURLs[page].toUpperCase().compareTo("NO"))==0 || (PageURLs[page].toUpperCase().compareTo("0"))==0 )
                PageURLs[page] = "";
        }
        catch( Exception e )
        {
            // pas de page
        }
    }

    /**
     * Builds list whichList, with up to nbItems links keyed by redirectionKeys. If at least one
     * item passes checkURL, pageIdx becomes a valid page. Text ids are baseText plus the item
     * position.
     */
    private static final void parseList(int whichList, String[] redirectionKeys, int pageIdx, int nbItems, int baseText, String redirectionKey)
    {
        LIST_URLs[whichList]=new String[nbItems];
        ValidLISTIdx[whichList]=new int[nbItems];
        LIST_Texts[whichList] = new int[nbItems];
        int nbValidItems=0;

        // With bOrangeCatalog the list stays empty, so its page is never added.
        if(bOrangeCatalog)
        {
                return;
        }

        String redirectionTemplate = "";

        if( b_useIGPRedir )
        {
            try
            {
                // The property name is replaced by its value, which is the KEY=value list for this
                // list.
                redirectionKey = MidletInstance.getAppProperty(redirectionKey); // "IGP-WN" or "IGP-BS"
                redirectionTemplate = s_URL_TEMPLATE_GAME;
            }
            catch( Exception e ){}
        }
        for(int itemIdx=0; itemIdx<redirectionKeys.length; itemIdx++)
        {
            try
            {
                String newURL = ""; // this will place us in "no promo" 

                 // The last item is a category link built from s_urlOperator rather than a game
                 // link.
                 if( itemIdx==(nbItems-1) )
                 {
                     if( !b_useIGPRedir )
                           newURL = MidletInstance.getAppProperty(PAGE_LIST_PREFIXES[whichList]);
                     else 
                     {
                        // A null s_urlOperator throws here; the catch skips the item.
                        if( s_urlOperator.length()>0 ) 
                             newURL=getRedirLink(MidletInstance.getAppProperty("IGP-CATEGORIES"),redirectionKeys[itemIdx],new StringBuffer().append(s_urlOperator).append("&ctg=XXXX").toString());
                     }
                 }
                 else
                 {
                        if( b_useIGPRedir ) // use redirections and template from GAME props
                                newURL = getRedirLink(redirectionKey,redirectionKeys[itemIdx], redirectionTemplate);
                        else     newURL = MidletInstance.getAppProperty(new StringBuffer().append(PAGE_LIST_PREFIXES[whichList]).append("-").append(redirectionKeys[itemIdx]).toString());
                 }
                 // An item is dropped when its link is null, empty, "DEL", "NO" or "0".
                 if( !checkURL(newURL,1|2|4))
                     continue;
                 // URLs are packed by valid count, ValidLISTIdx maps each packed position to its
                 // item position, and LIST_Texts is indexed by item position. If items 0 and 2 are
                 // valid, LIST_URLs holds them at 0 and 1 and ValidLISTIdx holds 0 and 2.
                 LIST_URLs[whichList][nbValidItems] = newURL;
                 ValidLISTIdx[whichList][nbValidItems++] = itemIdx;
                 // Example: list 0 uses baseText 11, so item 2 shows string 13.
                 LIST_Texts[whichList][itemIdx] = baseText+itemIdx;
            }
            catch( Exception e)
            {
                // pas de page
            }
        }
        // The page is added, and its count set, only when some item is valid.
        if( nbValidItems>0 )
        {
            ValidPagesIdx[ValidPages++] = pageIdx;
            LIST_nbItems[whichList] = nbValidItems;
        }
    }

    /**
     * Fills the nine page slots from application properties and records the valid ones in
     * ValidPagesIdx in this order: splash pages 0 to 2, promotion 3, demo 4, lists 5 and 6,
     * operator page 7, and page 8 when bOrangeCatalog is set. That order is also the left and
     * right paging order. Properties that are absent or fail to parse are caught and leave the
     * related page out.
     */
    private static final void readAndParseURLs()
    {
        final String WNRedirKeys[]      = {"TO07", "GANG", "DEHO", "MHMP", "WN"};
        final String BSRedirKeys[]      = {"BUBA", "PMHJ", "DOGZ", "PSID", "BS"};

        ValidPages = 0;
        ValidPagesIdx = new int[9];
        PageURLs = new String[9];
        LIST_URLs = new String[2][];
        ValidLISTIdx = new int[2][];
        LIST_Texts = new int[2][];
        LIST_nbItems = new int[2];  
        
        try {
            // If the property is absent or not a number, the exception leaves bOrangeCatalog
            // false.
            bOrangeCatalog = Integer.parseInt(MidletInstance.getAppProperty("URL-ORANGE")) == 1;            
        } catch (Exception e ) {

        }

        try {
            // getAppProperty returns null for an absent property, so trim throws and b_useIGPRedir
            // stays false.
            s_URL_TEMPLATE_GAME = MidletInstance.getAppProperty("URL-TEMPLATE-GAME").trim();
            b_useIGPRedir = true;
        } catch (Exception e ) {
        }

        s_igpVersion = ""; // empty version is OK
        try
        {
            s_igpVersion = MidletInstance.getAppProperty("IGP-VERSION").trim();
        } catch( Exception e) {}

        //----------------------------------------
        // Aftersale Links
        //----------------------------------------
        String abSplashPage[] = {"BBRK", "PSOL", "CSIM"};

        // Splash pages are checked with flag 2 only, so a page without a link can still be
        // counted.
        for(int i1 = 0; i1 < 3; i1++)
            parseSplash(i1,abSplashPage[i1],2,"IGP-PROMOS", s_URL_TEMPLATE_GAME);
        String op = null;

        try 
        {
            op = MidletInstance.getAppProperty("URL-OPERATOR");
            if( checkURL(op,1|2|4))
                  s_urlOperator    = op;
          
            String textOP = MidletInstance.getAppProperty("URL-PT");
            if( textOP!=null )
            {
                s_textPt = "";
                int cl = textOP.length();
                // A literal backslash followed by n or N becomes a newline, so a property value
                // typed as A\nB gives two lines.
                for( int bl=0; bl<cl; bl++ )
                {
                    char c = textOP.charAt(bl);
                    if( bl<cl-1 && c=='\\' && (textOP.charAt(bl+1)=='n' || textOP.charAt(bl+1)=='N'))
                    {
                        s_textPt = new StringBuffer().append(s_textPt).append('\n').toString();
                        bl++;
                        continue;
                    }
                    s_textPt = new StringBuffer().append(s_textPt).append(c).toString();
                }
                // The text is uppercased and then dropped when it is empty, "DEL", "NO" or "0".
                s_textPt = s_textPt.toUpperCase();
                if( !checkURL(s_textPt,1|2|4))
                {
                    s_textPt = null;
                }
            }
        } catch( Exception e ) { }

        //----------------------------------------
        // In-Game Links
        //----------------------------------------

        if( !bOrangeCatalog && checkURL(s_urlOperator, 1|2|4))
            parseSplash(3,"PROMO",1|2|4 ,"IGP-CATEGORIES",new StringBuffer().append(s_urlOperator).append("&ctg=XXXX").toString());

        if( !bOrangeCatalog)
            parseSplash(4,"DEMOPG",1|2|4,"IGP-DEMOS",s_URL_TEMPLATE_GAME);

        // The list pages use slots 5 and 6, with text ids starting at 11 and 16.
        parseList(0,WNRedirKeys,5,5,11,"IGP-WN");
        parseList(1,BSRedirKeys,6,5,16,"IGP-BS");

        // Page 7 is kept when redirection is off or the OP entry in the categories list passes the
        // checks. Even then, it needs s_urlOperator itself to be valid.
        if( !b_useIGPRedir || checkURL(getRedirLink(MidletInstance.getAppProperty("IGP-CATEGORIES"), "OP", s_urlOperator),1|2|4))
        {
            if( !bOrangeCatalog)
            {
            PageURLs[7] = s_urlOperator;
            if( checkURL(s_urlOperator,1|2|4))
                     ValidPagesIdx[ValidPages++] = 7;
            }
        }

        if( bOrangeCatalog)
        {
            try
            {
                PageURLs[8] = s_urlOperator;
                // Only "DEL" in the raw operator property rejects page 8; a null value passes.
                if( checkURL(op,2))
                    ValidPagesIdx[ValidPages++] = 8;
            }catch(Exception e){}
        }
        // When this is false, updateIGP returns true at once and paintIGP only resets the clip.
        IsAvailable = ValidPages>0;
    }
    
    /**
     * Resets navigation and loading so the next updateIGP runs load step 0. language picks the
     * block in the string chunk. s_line_w is allocated here, so drawString must not run before
     * this call. With no valid page, CurrentPage is 0, read from the zero-filled array.
     */
    public static final void enterIGP(String loadingString, int language)
    {
        CurrentLanguage= language;
        StringLoading   = loadingString;
        CurrentLoadingStep=-1;
        CurrentState     = 0;
        CurrentPageIdx   = 0;
        CurrentPage      = ValidPagesIdx[0];
        s_igpListDisplayItemStart = 0;
        s_ItemListIndex = 0;
        drawColor = 0;
        System.gc();
        System.out.println( new StringBuffer( "Free memory before entering IGP:")
                              .append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
        s_line_w = new int[11];
    }


    /**
     * Linear search over the first ValidPages slot numbers.
     */
    static final boolean isPageVisible(int iPage)
    {
        boolean     bFound=false;
        for( int i=0; i<ValidPages;i++ )
            if( ValidPagesIdx[i]==iPage)
            {
                bFound=true;
                break;
            }
        return bFound;
    }

    /**
     * Runs one loading step and resets the shared dataOffset first. Steps 0 to 4 allocate arrays,
     * open /dataIGP with preloading, decode strings, build the font and read the global images.
     * Steps 5 to 13 load the images for page step-5. Step 14 closes the library.
     */
    private static final void loadResources(int step)
    {
        byte[]  bytes;
        int     count;
        int     i;
        dataOffset = 0;
        int     imageIdx = 0;
        int     page = step - 5;
        int     listIdx = 0;
        int     chunkIdx = 0;
        int     nbImages = 0;
        // Step 5 (page 0) is not checked for visibility. For steps 6 to 13, an invisible page
        // skips the step; a visible one first gets GlobalImages[6]. That placeholder stays where
        // the case loads into other fields, as in steps 8, 10, 11 and 12.
        if(page>0 && step<14)
           if( !isPageVisible( page ))
               return;
           else
               PageImages[page] = GlobalImages[6];

        
        System.out.println( "\tloadStep=" + step );
        
        switch(step)
        {
        default:
            // Pages 0, 1, 2 and 4 read their splash image from chunks 3, 4, 5 and 7.
            int splashChunk = 3 + page;
            if(step==9) splashChunk=7;
            PageImages[page] = readImage(Lib_GetData(splashChunk, false));
            System.gc();
            System.out.println( new StringBuffer( "\tFree memory after splash ").append( page)
                              .append( ":").append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
            break;

        case 0:
            // Room for 8 global images, 9 page slots and two lists of five icons.
            GlobalImages    = new Image[8];
            PageImages      = new Image[9];
            LIST_Images     = new Image[2][];
            LIST_Images[0] = new Image[5];
            LIST_Images[1] = new Image[5];
            break;

        case 1:
             Lib_Open("/dataIGP", true);
            System.gc();
            System.out.println( new StringBuffer( "\tFree memory after libopen:").append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
            break;

        case 2:
            bytes = Lib_GetData(0, false);
            // Chunk 0 holds one block per language, each led by a 2-byte length. Example: language
            // 2 skips two blocks, reading each length and jumping past its bytes.
            for(i = 0; i < CurrentLanguage; i++)
            {
                int langSize = readUnsignedShort(bytes);
                dataOffset += langSize;
            }

            // Reads past the block length, then reads the size of the UTF-8 data.
            readUnsignedShort(bytes);
            int dataSize = readUnsignedShort(bytes);
            _StrMgr_Pack = new String[dataSize];

            byte strData[] = new byte[dataSize];
            System.arraycopy(bytes, dataOffset, strData, 0, dataSize);
            dataOffset += dataSize;

            // Reads past a 2-byte field, then reads the string count.
            readUnsignedShort(bytes);
            count = bytes[dataOffset++]&0xff | (bytes[dataOffset++]&0xff) << 8;
            _StrMgr_Offsets = new short[count];
            
            for(i = 0; i < count - 1; i++)
            {
                _StrMgr_Offsets[i] = (short)((bytes[dataOffset++]&0xff) + ((bytes[dataOffset++]&0xff) << 8));
            }

            // The last string ends at dataSize.
            _StrMgr_Offsets[count - 1] = (short)dataSize;

            // decode the UTF-8 strings
            for(int strIdx = 0; strIdx < count; strIdx++)
            {
                // Example: end offsets 6 and 11 make string 1 cover bytes 6 to 9. The byte before
                // each end offset is left out as a terminator.
                int startIdx   = strIdx!=0 ? _StrMgr_Offsets[strIdx - 1]&0xffff : 0;
                int strLength  = (_StrMgr_Offsets[strIdx]&0xffff) - startIdx - 1;
                if(strLength != 0)
                {
                    try
                    {
                        StringBuffer s = new StringBuffer(strLength / 2 + 2);
                        for(int pos = startIdx; pos < startIdx + strLength; )
                            if((strData[pos] & 0x80) == 0)
                            {
                                // A byte below 0x80 is a one-byte character.
                                s.append((char)(strData[pos++] & 0xff));
                            }
                            else
                            if((strData[pos] & 0xe0) == 192)
                            {
                                // Two-byte sequence: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
                                if(pos + 1 < startIdx + strLength && (strData[pos + 1] & 0xc0) == 128)
                                    s.append((char)((strData[pos++] & 0x1f) << 6 | strData[pos++] & 0x3f));
                                else
                                    throw new Exception();
                            }
                            else
                            if((strData[pos] & 0xf0) == 224)
                            {
                                // Three-byte sequence. Four-byte sequences fall through to the
                                // throw below.
                                if(pos + 2 < startIdx + strLength && (strData[pos + 1] & 0xc0) == 128 && (strData[pos + 2] & 0xc0) == 128)
                                    s.append((char)((strData[pos++] & 0xf) << 12 | (strData[pos++] & 0x3f) << 6 | strData[pos++] & 0x3f));
                                else
                                    throw new Exception();
                            }
                            else
                            {
                                throw new Exception();
                            }
                        _StrMgr_Pack[strIdx] = s.toString();
                    }
                    catch(Exception exception)
                    {
                        // The entry stays null and decoding moves on to the next string.
                        System.out.println("failed to load string id " + strIdx);
                    }
                }
            }
            
            break;

        case 3:
            fontImage = new Image[2];
            // Chunk 1 holds a 2-byte PNG size, the PNG bytes, then the glyph table.
            bytes=Lib_GetData(1,false);
            int imgSize = readUnsignedShort(bytes);

            // Going back to 0 lets readImage read the size prefix again. Afterwards the cursor
            // sits at 2+imgSize, at the glyph table.
            dataOffset=0;

            fontImage[0]=readImage(bytes);
            // second font image: black replaced with red in the palette
            fontImage[1]=createImageFromPal(bytes,2,imgSize,0,0xFF0000);

            // The first value is the table's byte length; each entry is 6 bytes, a 2-byte code
            // plus 4 bytes. The next value is the highest code, so the array has that many rows
            // plus one. Codes not listed keep zero-size glyphs.
            count = readUnsignedShort(bytes) / 6;
            fontDescriptor = new byte[readUnsignedShort(bytes) + 1][4];

            for( i = 0; i<count; i++ )
            {
                int charIndex = readUnsignedShort(bytes) & 0xffff;
                fontDescriptor[ charIndex][0] = readByte(bytes);
                fontDescriptor[ charIndex][1] = readByte(bytes);
                fontDescriptor[ charIndex][2] = readByte(bytes);
                fontDescriptor[ charIndex][3] = readByte(bytes);
                // The space glyph's height becomes the line height.
                if(charIndex == 32)
                    fontHeight = fontDescriptor[charIndex][3]&0xff;
            }
              System.gc();
                System.out.println( new StringBuffer( "\tFree memory after font:").append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
            break;

        case 4:
            // Chunk 2 holds eight images. Indices 0 and 2 are the pressed arrows, 1 and 3 the
            // normal arrows, 4 the right softkey, 5 the left softkey, 6 the page placeholder and 7
            // the icon for the last list item.
            bytes = Lib_GetData(2, false);
            for(i = 0; i < 8; i++)
               GlobalImages[i] = readImage(bytes);
           System.gc();
                System.out.println( new StringBuffer( "\tFree memory after global res:").append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
            break;

        case 8:
        case 12:
            // Chunk 6 serves two pages. Step 8 reads it as the promotion image as stored. Step 12
            // makes the catalogue image from it with palette colour 0xFF3300 changed to 0x00598B,
            // starting at byte 2, after the size prefix.
            chunkIdx  = 6;
            byte[] b = Lib_GetData(chunkIdx, false);
            if(step==12)
                 PageCatalogueImage = createImageFromPal(b,2,b.length-2,0xFF3300,0x00598B);
            if( step==8)
                 PagePromotionImage = readImage(b);
            break;

        // les listes
        case 10:
            // List 0 reads four icons from chunk 8, then falls into case 11 with these values.
            chunkIdx= 8;
            nbImages=4;
            // falls through
        case 11:
            if( step==11 )
            {
                nbImages = 4;
                listIdx=1;
                chunkIdx = 9;
            }
            bytes = Lib_GetData(chunkIdx, false);
            while(imageIdx < nbImages)
               LIST_Images[listIdx][imageIdx++] = readImage(bytes);
            // The fifth icon, for the category item, is shared from GlobalImages[7].
            LIST_Images[listIdx][imageIdx++] = GlobalImages[7];
            break;

        case 13:
            if( bOrangeCatalog )
            {
                // Chunk 11 holds the page 8 image followed by PageFROGLogo.
                bytes=Lib_GetData(11,false);
                PageImages[8] = readImage(bytes);
                PageFROGLogo  = readImage(bytes);
            }
            break;

        case 14:
            // Closing the library releases the preloaded chunk bytes.
            Lib_Close();
            break;
        }
    }
    
    /**
     * bFreeAll true frees everything, including the library, font, strings and global images. bFreeAll
     * false drops only page and list images. LIST_Images must already exist.
     */
    static final void unloadResources(boolean bFreeAll)
    {
        int i = 0;
        if(bFreeAll)
        {
            Lib_Close();
            fontDescriptor = null;
            fontImage = null;
            for(i = 0; i < 8; i++)
                GlobalImages[i] = null;

            GlobalImages = null;
        }
        for(i = 0; i < 9; i++)
           PageImages[i] = null;
         if(bFreeAll)
        {
            PageImages = null;
            PageFROGLogo=null;
        }
        PagePromotionImage=null;
        PageCatalogueImage=null;
        // Lists that were never built are null and are skipped.
        for(i = 0; i < LIST_Images.length; i++)
        {
            if( LIST_Images[i]==null) continue;
            for(int j = 0; j < LIST_Images[i].length; j++)
                LIST_Images[i][j] = null;
        }
        if(bFreeAll)
           LIST_Images=null;
        if(bFreeAll)
        {
            _StrMgr_Offsets = null;
            _StrMgr_Pack = null;
            // s_line_w is cleared, so enterIGP must run again before the next drawString.
            s_line_w = null;
            StringLoading=null;
        }
        System.gc();
    }
    /**
     * Advances the state machine by one tick with keyCode. It returns true when the caller should
     * leave, either because nothing is available or after state 3 frees everything, and false
     * otherwise. State 0 ignores keyCode and loads one step per call. In state 1 the keys are:
     * 3/21 up, 5/23 previous page, 7/24 next page, 6/25 select, 9/32 down and 26 exit.
     */
    public static final boolean updateIGP(int keyCode)
    {
        if(!IsAvailable) return true;

        switch(CurrentState)
        {
        case 0:
            // The post-increment compares the old value. Starting from -1, calls load steps 0 to
            // 14, and the sixteenth call sees 14 and enters state 1 through initPage.
            if(CurrentLoadingStep++ >= TotalLoadingSteps)
                initPage(1);
            else loadResources(CurrentLoadingStep);
            break;

        case 1:
            switch(keyCode)
            {
            default:
                break;

            case 3:
            case 21:
                if(bIsListPage && s_ItemListIndex > 0)
                {
                    s_ItemListIndex--;
                    // Moving the cursor above the visible window scrolls the window up by one row.
                    if(s_ItemListIndex - s_igpListDisplayItemStart < 0)
                     s_igpListDisplayItemStart--;
                }
                break;

            case 5:
            case 23:
                if(ValidPages <= 1)
                    break;
                // Wraps around, so index 0 goes to ValidPages-1.
                if(CurrentPageIdx-- == 0)
                    CurrentPageIdx = ValidPages - 1;
                _redArrowLeft=true;
                // falls through to the page change below

            case 7:
            case 24:
                if(ValidPages <= 1)
                    break;
                // The left key falls through to here; this test stops it from stepping forward
                // again.
                if(keyCode == 7 || keyCode == 24)
                {
                    if(CurrentPageIdx++ == ValidPages - 1)
                        CurrentPageIdx = 0;
                    _redArrowRight=true;
                }
                s_igpListDisplayItemStart = 0;
                s_ItemListIndex = 0;
                initPage(1);
                break;

            case 6:
            case 25:
                {
                   // Select only stores the link in URLPlatformRequest; opening it is up to the
                   // caller.
                   String str = PageURLs[CurrentPage];
                   if( bIsListPage )
                       str=LIST_URLs[currentList][s_ItemListIndex];
                   if(str != null && str.length() > 0)
                   {
                       // The version is appended only when bOrangeCatalog is off, a version is
                       // set, and the template lacks "&ver=" and contains one specific host name.
                       if( !bOrangeCatalog && (s_igpVersion.length()>0) && s_URL_TEMPLATE_GAME != null && (s_URL_TEMPLATE_GAME.toLowerCase().indexOf("&ver=")==-1) && (s_URL_TEMPLATE_GAME.toLowerCase().indexOf("ingameads.company.example")>=0))
                           str=new StringBuffer().append(str).append("&ver=").append(s_igpVersion).toString();
                        URLPlatformRequest = str;
                   }
                }
                break;

            case 9:
            case 32:
                // Down stops at the last valid item. The window scrolls once the cursor is
                // LIST_visibleItemCount rows past its start. paintIGP computes that count, so a
                // paint must come before list scrolling.
                if(bIsListPage && s_ItemListIndex < currentList_nbItems - 1)
                {
                    s_ItemListIndex++;
                    if(s_ItemListIndex - s_igpListDisplayItemStart >= LIST_visibleItemCount)
                         s_igpListDisplayItemStart++;
                }
                break;

            case 26:
                // The next update frees resources and returns true.
                CurrentState = 3;
                break;
            }
            break;

        case 3:
            unloadResources(true);
            System.gc();
            System.out.println( new StringBuffer( "Free memory after exiting IGP::").append( Runtime.getRuntime().freeMemory()/1024).append( "k" ).toString());
            return true;
        }
        return false;
    }

    /**
     * Switches to page ValidPagesIdx[CurrentPageIdx] and recomputes the state that depends on the
     * page. The page slot number doubles as the text string id. The button shows when the page URL
     * is non-empty and not "DEL", and page 7 always shows it. Pages 5 and 6 select list 0 and 1.
     */
    static final void initPage(int iNewState)
    {
        CurrentState    = iNewState;
        CurrentPage     = ValidPagesIdx[CurrentPageIdx];
        s_displaySoftKeys = 0;
        pageTextId      = CurrentPage;
        s_ItemListIndex = 0;
        currentList_nbItems=0;
        s_igpListDisplayItemStart=0;
        bIsListPage=false;
        bDisplayButton=   PageURLs[CurrentPage]!=null && PageURLs[CurrentPage].length()>0 
                                               && PageURLs[CurrentPage].compareTo("DEL")!=0;
        s_box_color     = 0x00FF0000;
        if( CurrentPage==5 ) { currentList=0; bIsListPage=true;}
        if( CurrentPage==6 ) { currentList=1; bIsListPage=true;}
        if( CurrentPage==7) { bDisplayButton=true;}
        if( bIsListPage ) currentList_nbItems=  LIST_nbItems[currentList];
        // Bit 1 shows the left softkey when select has something to do. Bit 2, the right softkey,
        // is set on every page.
        if( bDisplayButton || bIsListPage )                      s_displaySoftKeys |= 1;
        s_displaySoftKeys|=2;
        // The button text is string 10 on the splash and demo pages and string 9 elsewhere.
        iButtonStringId = 9;  
        if( CurrentPage<3 || CurrentPage==4)
            iButtonStringId = 10;
       // Only done in state 1, because measuring needs the font.
       if( CurrentState==1 )
            computeFlashingBoxRect();
    }

    /**
     * Sizes the button box from the measured button text plus 4 pixels of width, centred
     * horizontally and 10 pixels above the bottom by default. Example: text 100 by 12 gives box_w
     * 104, box_x 120 - 52 = 68 and box_y 320 - 12 - 10 = 298. Splash pages centre it vertically,
     * and page 8 raises it to 75 pixels above the bottom.
     */
    public static final void computeFlashingBoxRect()
    {
        bDetermineSizeOnly = true;
        // Measure-only call with a null Graphics. It uses the same 210-pixel wrap as
        // drawFlashingBox, so the box matches the drawn text.
        drawString(insertNewLine(iButtonStringId,210),null,0,0,Graphics.HCENTER|Graphics.VCENTER);
        box_w = s_text_w+4;
        box_h = s_text_h+0;
        
        box_x = (SCREEN_WIDTH >> 1) - (box_w >> 1);
        box_y = SCREEN_HEIGHT - box_h - 10;
        if( CurrentPage<3 ) box_y=SCREEN_HEIGHT/2 - box_h/2;
  
        if( CurrentPage==4 )
           box_y = (SCREEN_HEIGHT-PageImages[CurrentPage].getHeight())/2 +  PageImages[CurrentPage].getHeight() - box_h/2;

        if(CurrentPage==8 )
            box_y = SCREEN_HEIGHT - box_h - 75;
    }

    /**
     * Draws the current state. State 0 shows a progress bar for CurrentLoadingStep out of
     * TotalLoadingSteps and the loading text in a small system font. State 1 draws the gradient,
     * softkeys, page image, text, the list, the flashing button and the bouncing page arrows.
     * Coordinates assume the fixed 240 by 320 screen.
     */
    public static final void paintIGP(Graphics graphics)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if(!IsAvailable) return;

        switch(CurrentState)
        {
        case 0:// ******************** CurrentState 0
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The bar is 180 wide at y 160, and the text's bottom sits at y 155, just above it.
            drawProgressBar( graphics,160,180,CurrentLoadingStep,TotalLoadingSteps);
            if( StringLoading==null ) return;
            if( StringLoading.trim().equals("")) return;
            graphics.setColor(0x00FFFFFF);
            graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
            graphics.drawString(StringLoading, 120,155,Graphics.HCENTER|Graphics.BOTTOM);
            break;

        case 1:// ******************** CurrentState 1
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            // Gradient
            int edgeColor=0x03141C;
            int middleColor=0x0088D7;
            // The demo, promotion and operator pages use a yellow gradient, and page 8 is plain
            // black.
            if( CurrentPage==4)
            {
                edgeColor=0xFFB006;
                middleColor=0xF4F201;
            }
            if( CurrentPage==7 || CurrentPage==3 )
            {
                edgeColor=0xFFB006;
                middleColor=0xF4F201;
            }
            int borderColor = 0x00FFFFFF;
            if( CurrentPage==8 )
            {
                edgeColor=0x000000;
                middleColor=0x000000;
            }
            IGP.drawGradient(graphics, 0, 0,       SCREEN_WIDTH, SCREEN_HEIGHT, edgeColor,middleColor);
            drawSoftkeys(graphics);
            int y = 10;
            int yt= 39;
            int ya= Graphics.HCENTER|Graphics.TOP;
            boolean drawImage=PageImages[CurrentPage]!=null;
            boolean drawText = true;
            // The demo image is centred vertically.
            if( CurrentPage==4 )
                y=(SCREEN_HEIGHT-PageImages[CurrentPage].getHeight())/2;

            if( CurrentPage<3)
            {
               y = 15;
               // Splash text is centred below the image. For an image 100 high, yt = 160 +
               // (15+100)/2 = 217.
               yt= 160 + (y+PageImages[CurrentPage].getHeight())/2;
               ya = Graphics.HCENTER|Graphics.VCENTER;
            }
            else if( !bIsListPage )
            {
                // Other pages that are not lists centre their text at the screen middle. List
                // pages keep the title top-anchored at 39, with the list below it.
                ya = Graphics.HCENTER|Graphics.VCENTER;
                yt=160;
            }
            if( CurrentPage==8 )
            {
                y = 25;
                graphics.drawImage(PageFROGLogo, 225,305,Graphics.BOTTOM | Graphics.RIGHT);
                // Page 8 draws string 8 at a fixed spot in place of the page text.
                drawString(8,graphics,30,112,Graphics.TOP|Graphics.LEFT);
                drawText=false;
            }
            if ( CurrentPage==3 )
            {
                if ((s_textPt != null) && (s_textPt.length()>0))
                {
                    // When promotion text exists, the promotion image moves up to y 120 and the
                    // text is centred at y 220.
                    yt = 120;
                    drawString(s_textPt, graphics, SCREEN_WIDTH/2, 220, Graphics.HCENTER | Graphics.VCENTER);
                }
                graphics.drawImage(PagePromotionImage,120,yt,Graphics.HCENTER|Graphics.VCENTER);
            }
            if ( CurrentPage==7 )
            {
               graphics.drawImage(PageCatalogueImage, 120, yt, Graphics.HCENTER | Graphics.VCENTER);
               // Page 7's title is drawn red; drawString resets drawColor afterwards.
               drawColor=1;
            }
            if( bIsListPage  )
            {
                // Row height is the larger of two font lines and the first valid icon, plus 8.
                // Example: fontHeight 12, icons 30 high, yt 39 and title height 24 give rowHeight
                // 38, oy 63 and free_h 247. All 5 rows fit, and updatedList_y = 63 + (247-190)/2 +
                // 5 = 96.
                int rowHeight = Math.max(fontHeight*2,LIST_Images[currentList][ValidLISTIdx[currentList][0]].getHeight());
                bDetermineSizeOnly = true;
                drawString( pageTextId,null,0,0,0 );
                int oy = yt+s_text_h;
                int free_h = SCREEN_HEIGHT - oy - 10;
                LIST_visibleItemCount=currentList_nbItems;

                rowHeight += 8;
                // When the rows do not fit, 28 pixels are kept for the scroll arrows above and
                // below.
                if((free_h / rowHeight)< currentList_nbItems)
                    LIST_visibleItemCount= (free_h-(2*14))/rowHeight;

                int updatedList_y = oy + ((free_h - (LIST_visibleItemCount*rowHeight))/2 + 5);

                // pointers arrows
                if( LIST_visibleItemCount<currentList_nbItems )
                {
                    if( s_ItemListIndex>0 )
                        drawArrow(graphics,SCREEN_WIDTH>>1,updatedList_y-14,16,0x00ffff,true,false);
                    if( s_ItemListIndex<currentList_nbItems-1 )
                        drawArrow(graphics,SCREEN_WIDTH>>1,updatedList_y+LIST_visibleItemCount*rowHeight+14,16,0x00ffff,true,true);
                }

                int idx = 0;
                int rowY=updatedList_y + rowHeight/2;
                // The cursor row is placed relative to the first visible item.
                int crs_y = updatedList_y + ((s_ItemListIndex-s_igpListDisplayItemStart)*rowHeight);
                int crs_h = rowHeight;
                int cursor_h = 0;               

                for(int i = s_igpListDisplayItemStart; i < s_igpListDisplayItemStart+LIST_visibleItemCount; i++, rowY+=rowHeight)
                {
                    idx = ValidLISTIdx[currentList][i];
                    graphics.drawImage(LIST_Images[currentList][idx], 25, rowY , 0x2|0x4);

                    // The last item, the category link, is drawn in red.
                    if( idx==LIST_Texts[currentList].length-1 )
                        drawColor = 0x1;

                    // The icon is drawn at x 25 with VCENTER|LEFT. The text starts one pixel right
                    // of the icon and wraps at 194 minus the icon width minus 2.
                    drawString(insertNewLine(LIST_Texts[currentList][idx], 194-LIST_Images[currentList][idx].getWidth()-1-1 ), graphics, 25+LIST_Images[currentList][idx].getWidth()+ 1, rowY+cursor_h, Graphics.VCENTER | Graphics.LEFT);
                }


                graphics.setColor( borderColor );
                graphics.drawRect( 23, crs_y, 194, crs_h);

                // The list page title drawn next uses the red font image.
                drawColor = 0x1;
            }

            if(drawImage)
                graphics.drawImage(PageImages[CurrentPage], 120, y, ya);

            if( drawText)
                drawString(insertNewLine(pageTextId,230), graphics, 120, yt, ya);

            // The box is drawn during the second half of each second, so it blinks once per
            // second.
            if( System.currentTimeMillis()%1000>500 ) // handles flashing button display
                drawFlashingBox(graphics);

            // move left and right red arrows
            if( ValidPages<=1) return;

            int dx= 2;
            int dy = 160;
            int ddy=0;


            // A triangle wave: t/50 % 14 from 0 to 13 gives 4, 3, down to -3 and back up to 3. The
            // arrows swing 7 pixels over a 700 ms period.
            ddy    = Math.abs(Math.abs((int)System.currentTimeMillis())/50%14-7)-3;

            int rightArrowIdx=3;
            int leftArrowIdx=1;
            if( _redArrowLeft )
            {
                leftArrowIdx=0;
                _arrowPressedCounter++;
            }
            // Anchor 2|4 is VCENTER|LEFT, and 8|2 for the right arrow is RIGHT|VCENTER.
            graphics.drawImage(GlobalImages[leftArrowIdx], dx+ddy  , dy, 2|4);

            if( _redArrowRight)
            {
                rightArrowIdx = 2;
                _arrowPressedCounter++;
            }
            graphics.drawImage(GlobalImages[rightArrowIdx], SCREEN_WIDTH-dx-ddy,dy, 8|2);

            // The counter rises once per frame for each pressed arrow, so the pressed images last
            // a few frames.
            if( _arrowPressedCounter>4)
            {
                _redArrowLeft   = false;
                _redArrowRight  = false;
                _arrowPressedCounter=0;
            }
            break;
        }

    }

    /**
     * Draws a white triangle with a coloured triangle inset inside it, which leaves a white rim.
     * With bTop the tip is at (xPos, yPos) and the arrow points up when bDown is false and down
     * when true. Otherwise it points right when bDown is false and left when true. An even radius
     * is reduced by 1, so radius 16 gives a half-size of 7.
     */
    public static final void drawArrow(Graphics iGraph, int xPos, int yPos, int radius,int color, boolean bTop, boolean bDown)
    {
        int     sens = bDown?-1:1;
        if( radius %2==0 )
                radius--;
        iGraph.setColor( 0x00FFFFFF );
        
        if( bTop)
        {
            iGraph.fillTriangle(xPos, yPos,
                                xPos-(radius>>1),yPos+sens*(radius>>1),
                                xPos+(radius>>1),yPos+sens*(radius>>1));
        }   
        else
            iGraph.fillTriangle(xPos,yPos,xPos-( sens*(radius>>1)),yPos-(radius>>1), xPos-(sens*(radius>>1)), yPos+(radius>>1));
        
        iGraph.setColor(color);
       
        if( bTop)
        {
            // The inner triangle sits one pixel toward the base, and its base is narrowed by 2
            // pixels on each side.
            iGraph.fillTriangle(xPos, yPos+sens,
                                xPos-(radius>>1)+2,yPos+sens*(radius>>1)-sens,
                                xPos+(radius>>1)-2,yPos+sens*(radius>>1)-sens);
        }
        else
            iGraph.fillTriangle( xPos-sens,yPos,xPos-sens*(radius>>1)+sens,yPos-(radius>>1)+2, xPos-(sens*(radius>>1))+sens, yPos+(radius>>1)-2);
    }

    /**
     * When bDisplayButton is set, fills the box with s_box_color and draws the wrapped button text
     * with font image 1, centred one pixel above the box middle.
     */
    public static final void drawFlashingBox(Graphics iGraph)
    {
        if( bDisplayButton  )
        {
            iGraph.setColor(s_box_color);
            iGraph.fillRect(box_x, box_y, box_w, box_h);

            drawColor = 0x1;

            drawString(insertNewLine(iButtonStringId,210),iGraph,(SCREEN_WIDTH>>1),box_y+(box_h>>1)-1, Graphics.HCENTER|Graphics.VCENTER);
        }
    }
    /**
     * Bit 1 draws GlobalImages[5] at the bottom left and bit 2 draws GlobalImages[4] at the bottom
     * right, each 2 pixels in from the corner.
     */
    public static final void drawSoftkeys( Graphics iGraph )
    {
        if( (s_displaySoftKeys&1)!=0 )
            iGraph.drawImage(GlobalImages[5],2,SCREEN_HEIGHT-2,Graphics.BOTTOM|Graphics.LEFT);
        if( (s_displaySoftKeys&2)!=0 )
            iGraph.drawImage(GlobalImages[4],SCREEN_WIDTH-2,SCREEN_HEIGHT-2,Graphics.BOTTOM|Graphics.RIGHT);
    }
    
    /**
     * Release position set from outside. updatePointer clears it after each check, so a release is
     * handled once.
     */
    public static int pointer_rx = 0;
    /**
     * Bounds are inclusive: x 0 with width 20 accepts 0 through 20.
     */
    static final boolean pointerReleasedInRect(int iX, int iY, int iW, int iH)
    {
        if( pointer_rx>=iX && pointer_ry>=iY && pointer_rx<=iX+iW && pointer_ry<=iY+iH)
            return true;
        return false;
    }

    /**
     * Converts anchored coordinates to top-left. Example: (240, 160) with width 20, height 30 and
     * RIGHT|VCENTER becomes (220, 145).
     */
    static final boolean pointerReleasedInRect(int iX, int iY, int iW, int iH, int iAnchor)
    {
        if( (iAnchor&Graphics.HCENTER)!=0 )
            iX -= iW/2;
        if( (iAnchor&Graphics.VCENTER)!=0 )
            iY -= iH/2;
        if( (iAnchor&Graphics.RIGHT)!=0 )
            iX -= iW;
        return pointerReleasedInRect(iX,iY,iW,iH);
    }
    public static int pointer_ry = 0;

      static MIDlet                         MidletInstance;
      /**
       * Link picked by select, read by the caller.
       */
      static String                         URLPlatformRequest;
      static boolean                        IsAvailable;
      /**
       * 0 while loading, 1 while showing pages, 3 when exiting.
       */
      static int                            CurrentState;
      static int                            CurrentPage;
      /**
       * Position in ValidPagesIdx, which gives the paging order.
       */
      static int                            CurrentPageIdx;
      /**
       * -1 until the first load step runs.
       */
      static int                            CurrentLoadingStep;
      static int                            TotalLoadingSteps;
      static int                            ValidPages;
      /**
       * Valid page slots in paging order; only the first ValidPages entries are used.
       */
      static int[]                          ValidPagesIdx;
      static Image[]                        GlobalImages;
      static Image[]                        PageImages;
      static Image[][]                      LIST_Images;
      static String[][]                     LIST_URLs;
      static int[][]                        ValidLISTIdx;
      static int[][]                        LIST_Texts;
      static int[]                          LIST_nbItems;
      static int                            currentList;
      static int                            currentList_nbItems;
      /**
       * Number of list rows that fit, computed by paintIGP and updatePointer.
       */
      static int                            LIST_visibleItemCount;
      /**
       * Packed index of the first visible row.
       */
      static int                            s_igpListDisplayItemStart;
      /**
       * Packed index of the selected row.
       */
      static int                            s_ItemListIndex;
      static String[]                       PageURLs;
      static int                            pageTextId;
      static boolean                        bDisplayButton;
      static byte                           s_displaySoftKeys;
      static boolean                        bIsListPage;
      static int                            iButtonStringId;

      static int                            box_w;
      static int                            box_h;
      static int                            box_x;
      static int                            box_y;

      /**
       * Index of the language block in string chunk 0.
       */
      static int                            CurrentLanguage;
      static Image                          PageFROGLogo;
      static Image                          PageCatalogueImage;
      static Image                          PagePromotionImage;
      static String                         s_textPt;
      static String                         StringLoading;
      static boolean                        bOrangeCatalog;
      /**
       * Validated operator link, or null.
       */
      static String                         s_urlOperator;

    /**
     * Fixed layout size; many coordinates in paintIGP and updatePointer are hard-coded for it.
     */
    static final int SCREEN_WIDTH                 = 240;
    static final int SCREEN_HEIGHT                = 320;

    /**
     * Turns the last release point into one of updateIGP's key codes and returns it, or 0 when
     * nothing is hit or the state is not 1. The hit areas mirror paintIGP's layout. The softkey
     * test runs first, and the arrow, button and list tests that follow can override its result.
     */
    static final int updatePointer()
    {
        int keyCode = 0;

        switch(IGP.CurrentState)
        {
        case 1:// ******************** CurrentState 1
            // The left softkey area is its image plus a 2-pixel margin, measured from 318 at the
            // bottom left.
            if( pointerReleasedInRect( 0, 318-GlobalImages[5].getHeight()-2,GlobalImages[5].getWidth()+4,GlobalImages[5].getHeight()+4 ) )
            {
                // soft left
                keyCode=25;
            } else if( pointerReleasedInRect(238-GlobalImages[4].getWidth()-2 , 318-GlobalImages[4].getHeight()-2,GlobalImages[4].getWidth()+4,GlobalImages[4].getHeight()+4) )
            {
                // SOFT RIGHT
               keyCode=26;
            }

            // The side arrows are tested around y 160 with left and right anchors, 6 pixels wider
            // than the arrow image.
            if( pointerReleasedInRect( 0, 160, GlobalImages[1].getWidth() + 6, GlobalImages[1].getHeight() + 2, Graphics.LEFT | Graphics.VCENTER ))
            {
                //LEFT ARROW 
                keyCode=23;
            } else  if( pointerReleasedInRect( IGP.SCREEN_WIDTH, 160, GlobalImages[1].getWidth() + 6, GlobalImages[1].getHeight() + 2, Graphics.RIGHT | Graphics.VCENTER ))
            {
                //RIGHT ARROW
                keyCode=24;
            } else if( IGP.bDisplayButton && pointerReleasedInRect( box_x, box_y, box_w, box_h ))
            {
                keyCode=25;
            } else if( IGP.bIsListPage )
            {
                // Recomputes the list layout as paintIGP does, with the title top fixed at 39.
                int rowHeight = IGP.LIST_Images[IGP.currentList][IGP.ValidLISTIdx[IGP.currentList][0]].getHeight();
                IGP.bDetermineSizeOnly = true;
                IGP.drawString( pageTextId,null,0,0,0 );
                rowHeight = Math.max( 2*IGP.fontHeight,rowHeight );
                int updatedList_y = 39+IGP.s_text_h;
                int free_h = IGP.SCREEN_HEIGHT - updatedList_y - 10;
                int y = 0;
                rowHeight+=8;
                IGP.LIST_visibleItemCount=currentList_nbItems;
                if((free_h / rowHeight)< currentList_nbItems)
                    IGP.LIST_visibleItemCount= (free_h-(2*14))/rowHeight;
                updatedList_y = updatedList_y+((free_h - (LIST_visibleItemCount*rowHeight))/2) + 5;

                // pointers arrows
                y = updatedList_y;
                if( LIST_visibleItemCount<currentList_nbItems )
                {
                    // Hit boxes for the scroll arrows above and below the rows.
                    if (IGP.s_ItemListIndex > 0 && pointerReleasedInRect((IGP.SCREEN_WIDTH >> 1) - 2, updatedList_y - 16 - 2 - 2, 20, 20))
                        keyCode = 21;
                    else if (IGP.s_ItemListIndex < IGP.currentList_nbItems - 1 && pointerReleasedInRect((IGP.SCREEN_WIDTH >> 1) - 2, updatedList_y +IGP.LIST_visibleItemCount * rowHeight + 16 - 2, 14, 20))
                        keyCode = 32;
                }
                for(int i = IGP.s_igpListDisplayItemStart; i < IGP.s_igpListDisplayItemStart+IGP.LIST_visibleItemCount; i++)
                {
                    System.out.println("21\t"+(y)+"\t"+194+"\t"+(rowHeight));
                    
                    if( pointerReleasedInRect(21,y, 194,rowHeight ))
                    {
                        System.out.println("I="+i);
                        // Tapping the selected row selects it. Tapping another row sets the index
                        // one step away and returns a step key, so updateIGP's move lands on that
                        // row: tapping row 3 sets index 2 and returns down.
                        if(i == IGP.s_ItemListIndex)
                        {
                            //select the item
                            keyCode = 25;
                        }
                        else if(i>0)
                        {
                           //move the selection onto the item with a down step
                           IGP.s_ItemListIndex=i-1;
                           keyCode = 32;
                        }
                        else
                        {
                            //move the selection onto the item with an up step
                            IGP.s_ItemListIndex=i+1;
                            keyCode = 21;
                        }
                    }
                    y += rowHeight;
                }
            }
            break;
        }        

        // Clearing the position makes each release trigger once.
        IGP.pointer_rx=0;
        IGP.pointer_ry=0;

        return keyCode;
    }
}
