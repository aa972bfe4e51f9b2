package com.belviren.electra.gamedata;

import com.belviren.alecto.gfx.Graphics;
import com.belviren.electra.render.FontUtil;
import com.belviren.electra.render.Surface;
import com.belviren.electra.engine.font.Font;
import com.belviren.electra.engine.font.FontAssets;
import com.belviren.electra.engine.font.Glyph;
import com.belviren.electra.engine.font.GlyphLine;
import com.belviren.electra.engine.anim.Animation;
import com.belviren.electra.engine.anim.AnimationBank;
import com.belviren.electra.app.GameContext;
import com.belviren.common.display.Renderable;

public class TextRenderer implements Renderable {

	private short m_nShiftY;
	private short m_nShiftX;
	private int m_nValue;
	private Animation m_animation;
	private int m_nBaseX;
	private String m_strText;
	private boolean m_bFinished;
	private short[] m_anOffsets;
	
	private boolean m_bFixedPosition;

	private boolean m_bAnimDone;

	private Font m_font;
	private int m_nBaseY;
	private short m_nFixedY;
	private short m_nFixedX;
	/**
	 * The buffer and count are static, shared by all instances, and filled and used within one
	 * left-to-right draw. Its 128 slots limit the text length setText accepts.
	 */
	private static Glyph[] glyphs;
	private static int m_nChCount;
	/**
	 * Each pair holds a frame index and a tick count toward that frame's duration;
	 * m_aLastLineCursor drives the lead glyph and m_aLineCursor every other line.
	 */
	private short[] m_aLastLineCursor;
	private short[] m_aLineCursor;
	private byte m_cAlign;
	private int m_nFrameCnt;
	private Surface[] m_aFontSurfaces;
	private Font[] m_aDatFonts;

	static {
		glyphs =  new Glyph[128];
	}

	public TextRenderer() {
		reset();
		
		m_aLastLineCursor = new short[2];
		m_aLineCursor = new short[2];
		m_cAlign  =  0;
		m_nFrameCnt = 0;
		
		FontAssets fontAssets = GameContext.getInstance().getGameDataAddin().getFontAssets();
		m_aFontSurfaces = fontAssets.getSurfaces();
		m_aDatFonts = fontAssets.getFonts();
	}
	
	public void setNumber(int number, short fontID) {
		// Takes effect only while no number is set, so later calls are ignored until reset. A
		// number equal to Integer.MAX_VALUE would read as unset.
		if (m_nValue == Integer.MAX_VALUE) {
			m_nValue = number;
			m_strText = String.valueOf(m_nValue);
			m_font = fontOf(fontID);
		}
	}

	public void setText(String text, short fontID) {
		// Null text or text of up to 127 characters is kept; 127 characters plus a lead glyph fill
		// all 128 slots. Longer text is rejected and the previous text stays.
		if (text == null || text.length() < glyphs.length) {
			m_strText = text;
			m_font = fontOf(fontID);
	
		} else
			System.out.println("error:text is too long");
	}
	
	public void setNumberFixed(int number, short fontID, short x, short y) {
		setNumber(number, fontID);
		
		// Short.MIN_VALUE for both coordinates turns fixed positioning off. The first real pair is
		// kept until reset. The base is set to Integer.MAX_VALUE so an animation relatches its
		// start on the next draw.
		if (x == Short.MIN_VALUE && y == Short.MIN_VALUE )
			m_bFixedPosition = false;
		else
			m_bFixedPosition = true;
		
		if(m_nFixedX == Short.MIN_VALUE && m_nFixedY == Short.MIN_VALUE) {
			m_nFixedX = x;
			m_nFixedY = y;
		}
		
		m_nBaseY = Integer.MAX_VALUE;
		m_nBaseX = Integer.MAX_VALUE;
	}
	
	public void setAnimation(short bankID, short animID) {
		if (bankID > -1 && animID > -1)
			m_animation = ((AnimationBank)GameContext.getInstance().getManager(8)).getAnimations(bankID)[animID];
		else
			m_animation = null;
		
		m_bAnimDone = false;
	}
	
	public void setOffsets(short[] offsets) {
		 m_anOffsets = offsets;
	}
	
	/**
	 * Clears content, font, offsets, shift, align and the fixed point, but not the frame cursors,
	 * the fixed flag or the animation base; resetCursor clears the cursors.
	 */
	public void reset() {
		m_animation = null;
		m_nFrameCnt = 0;
		m_anOffsets = null;
		m_nFixedX = Short.MIN_VALUE;
		m_nFixedY = Short.MIN_VALUE;
		m_strText = null;
		m_nValue = Integer.MAX_VALUE;
		m_cAlign = 0;
		m_font = null; 
		m_nShiftY = 0;
		m_nShiftX = 0;
	}
	
	public void resetIfFont(short fontID) {
		if (m_aDatFonts[fontID] == m_font)
			reset();
	}
	
	public boolean isFont(short fontID) {
		Font font = m_aDatFonts[fontID];
		return m_font == font;
	}
	
	public boolean hasValue() {
		return m_nValue != Integer.MAX_VALUE;
	}
	
	public void setAlign(byte cAlign) {
		m_cAlign = cAlign;
	}
	
	public void draw(Graphics g, int nX, int nY, int nAlign, boolean bMirrored, float fScaleX, float fScaleY) {
		m_bFinished = false;
		m_bAnimDone = false;
		
		if (m_font == null)
			return;
		
		if (m_nValue == Integer.MAX_VALUE && m_strText == null)
			return;
		
		int dwValue;
		int nDraw;

		int nStringLength;

		GlyphLine[] aGlyphLines;
        Glyph[] pGlyphList0;
        Glyph[] pLeadGlyphList = null;
        Glyph pLeadGlyph = null;
        Glyph[] pGlyphList;
        Glyph pGlyph0;
        int nGlyphCursor;
		int nTotalWidth;
		short nCharHeight;
		
		dwValue = Math.abs(m_nValue);
		
		if (m_anOffsets != null) {
			nX += (bMirrored)? m_anOffsets[0]: -m_anOffsets[0];
			nY += m_anOffsets[1];
		}
		
		// The first draw after reset records its position as the fixed point, even when fixed
		// positioning is off.
		if (m_nFixedX == Short.MIN_VALUE && m_nFixedY == Short.MIN_VALUE) {
			m_nFixedX = (short) nX;
			m_nFixedY = (short) nY;
		}
		
		if (m_bFixedPosition) {
			nX = m_nFixedX;
			nY = m_nFixedY;
		}
		
		nStringLength = m_strText.length();
		aGlyphLines = m_font.getLines();
		if (aGlyphLines.length == 0)
			return;
		
		pGlyphList0 = aGlyphLines[0].getGlyphs();
		

		// If the lead glyph's cursor has run past its line, nothing is drawn.
		if (aGlyphLines.length > 11) {
			pLeadGlyphList = aGlyphLines[aGlyphLines.length - 1].getGlyphs();
			if (m_aLastLineCursor[0] >= pLeadGlyphList.length)
				return;
			
			pLeadGlyph =  pLeadGlyphList[m_aLastLineCursor[0]];
		}
		nGlyphCursor = m_aLineCursor[0];
		if (nGlyphCursor >= pGlyphList0.length)
			return;
		pGlyph0 = pGlyphList0[nGlyphCursor];
		
		FontUtil.bind(m_aFontSurfaces);
		
		boolean bRightToLeft = bMirrored;
		
		// Modes 2 and 3 force right to left and mode 4 left to right. Mode 0 is replaced on the
		// first draw by 4, or by 3 when mirrored, so later mirroring no longer changes direction
		// until reset or setAlign.
		if (m_cAlign != 0 ) {
			if (m_cAlign == 2 || m_cAlign == 3)
				bRightToLeft = true;
			else if (m_cAlign == 4)
				bRightToLeft = false;
		} else {
			m_cAlign = (!bMirrored)? (byte)4: (byte)3;
		}
		
		if(m_animation != null) {
			// The base is latched only when both coordinates are Integer.MAX_VALUE, which
			// setNumberFixed sets; otherwise motion continues from the stored base.
			if(m_nBaseX == Integer.MAX_VALUE && m_nBaseY == Integer.MAX_VALUE) {
				m_nBaseX = nX;
				m_nBaseY = nY;
			}
			short[] anDeltaX = m_animation.getDeltaX();
			short[] anDeltaY= m_animation.getDeltaY();
			
			// The counter rises before use, so delta 0 is never applied. With 5 deltas, four draws
			// move the text, and the fifth marks the animation done and draws nothing.
			m_nFrameCnt++;
			
			if(m_nFrameCnt >= anDeltaX.length) {
				m_bAnimDone = true;
				return;
			}
			
			if(bRightToLeft) {
				m_nBaseX = m_nBaseX - anDeltaX[m_nFrameCnt];
				m_nBaseY = m_nBaseY + anDeltaY[m_nFrameCnt];
			} else {
				m_nBaseX = m_nBaseX + anDeltaX[m_nFrameCnt];
				m_nBaseY = m_nBaseY + anDeltaY[m_nFrameCnt];
			}
			
			nX = m_nBaseX;
			nY = m_nBaseY;
		}
		
		if (m_bFixedPosition) {
			nX -= m_nShiftX;
			nY -= m_nShiftY;
			
			if (m_anOffsets != null) {
				nX += (bMirrored)? m_anOffsets[0]: -m_anOffsets[0];
				nY += m_anOffsets[1];
			}
		}

		m_nChCount = 0;
		nTotalWidth = 0;
		nCharHeight = 0;
		
		if (!bRightToLeft) { // left to right pass
			
			if (dwValue != Integer.MAX_VALUE && aGlyphLines.length > 11) {
				glyphs[m_nChCount] = pLeadGlyph;
				++m_nChCount;
			}
			
			for(int i = 0; i < nStringLength; ++i) {
				char ch = m_strText.charAt(i);
				
				// Unmapped characters are skipped: in number mode '-' maps to -3 and is neither
				// measured nor drawn.
				int character = glyphIndexOf(ch);
				
				if(character > -1) {
					if(character >= aGlyphLines.length)
						return;
					
					pGlyphList = aGlyphLines[character].getGlyphs();
					if (nGlyphCursor >= pGlyphList.length)
						return;

					Glyph pCurrentGlyph = pGlyphList[nGlyphCursor];
					nTotalWidth += pCurrentGlyph.getAdvance();
					nCharHeight = (nCharHeight < pCurrentGlyph.getHeight())?
							pCurrentGlyph.getHeight(): nCharHeight;
					
					glyphs[m_nChCount] = pCurrentGlyph;
					++m_nChCount;
				}
			}
			
			// vertical positioning
			if ((nAlign & 2) != 0)
				nY -= nCharHeight >> 1;
			else if ((nAlign & 0x20) != 0)
				nY -= nCharHeight;
			// horizontal positioning
			if ((nAlign & 1) != 0)
				nX -= nTotalWidth >> 1;
			else if ((nAlign & 8) != 0)
				nX -= nTotalWidth;
			
			
			for (int i = 0; i < m_nChCount;++i) {
				Glyph currentGlyph = glyphs[i];
				currentGlyph.draw(g, nX, nY, false, fScaleX, fScaleY);
				
				// For fonts of 12 to 25 lines the first buffered glyph does not advance the pen.
				// Instead the pen moves left by half the total width less half the average width:
				// a total of 40 over 4 characters moves it 20 - 5 = 15.
				if (aGlyphLines.length <= 11 || i > 0 || aGlyphLines.length >= 26) {
					nX += currentGlyph.getAdvance();
				}
				
				if (aGlyphLines.length > 11 && aGlyphLines.length < 26 && i == 0) {
					nX -= (nTotalWidth >> 1) - (nTotalWidth / nStringLength >> 1);
				}
			}
			
		} else { // right to left pass

			for(int i = 0; i < nStringLength; ++i) {
				char ch = m_strText.charAt(i);
				
				int character = glyphIndexOf(ch);
				
				if(character > -1) {
					if(character >= aGlyphLines.length)
						return;
					
					pGlyphList = aGlyphLines[character].getGlyphs();
					if (nGlyphCursor >= pGlyphList.length)
						return;

					Glyph pCurrentGlyph = pGlyphList[nGlyphCursor];
					nTotalWidth += pCurrentGlyph.getAdvance();
					nCharHeight = (nCharHeight < pCurrentGlyph.getHeight())?
							pCurrentGlyph.getHeight(): nCharHeight;
				}
			}

			// This pass draws the lead glyph whenever the font has more than 11 lines, then moves
			// right by the same half-width term before drawing leftwards.
			if (aGlyphLines.length > 11) {
				pLeadGlyph.draw(g, nX, nY, false, fScaleX, fScaleY);
				if (nStringLength > 0)
					nX += (nTotalWidth >> 1) - ((nTotalWidth / nStringLength) >> 1);
			}
			
			// Only digits are drawn here, from last to first with the mirrored flag set, each step
			// moving the pen left by the glyph's advance. The nAlign bits are not applied in this
			// pass.
			for(int i = nStringLength - 1; i >= 0; --i) {
				nDraw = m_strText.charAt(i) - 48;
				
				if (nDraw > -1 && nDraw < 10) {
					if (nDraw >= aGlyphLines.length)
						return;
					
					pGlyphList = aGlyphLines[nDraw].getGlyphs();
					if (nGlyphCursor >= pGlyphList.length)
						return;
					
					Glyph pDigitGlyph = pGlyphList[nGlyphCursor];
					
					pDigitGlyph.draw(g, nX, nY, true, fScaleX, fScaleY);
					nX -= pDigitGlyph.getAdvance();
				}
			}
		}

		if (pLeadGlyph != null) {
			// The lead glyph moves to its next frame once its ticks pass its duration, then holds
			// on its last frame.
			if(m_aLastLineCursor[1] < pLeadGlyph.getDuration())
				++m_aLastLineCursor[1];
			else {
				m_aLastLineCursor[1] = 0;
				if (m_aLastLineCursor[0] < pLeadGlyphList.length - 1)
					m_aLastLineCursor[0]++;
			}
		}
		
		if (m_aLineCursor[1] < pGlyph0.getDuration()) {
			++m_aLineCursor[1];
			
		} else {
			m_aLineCursor[1] = 0;
			m_aLineCursor[0]++;
			
			if (m_aLineCursor[0] >= pGlyphList0.length) {
				m_aLineCursor[0] = 0;
				m_bFinished = true;
			}
		}
	}
	
	public void setOffset(short sX, short sY) {
		m_nShiftX = sX;
		m_nShiftY = sY;
	}

	public void drawSimple(Graphics g, int x, int y, boolean bMirrored) {
		// Align 17 sets bits 1 and 16. draw tests bit 1 to centre horizontally and tests neither
		// vertical bit, so y is used as is.
		draw(g, x, y, 17, bMirrored, 1.f, 1.f);
	}

	private int glyphIndexOf(char ch) {
		int index;
		
		if(m_nValue != Integer.MAX_VALUE) {
			index = ch - 48;
			if(index > -1 && index < 10)
				return index;	
			
		} else {
			index = ch - 32;
			if(index > -1 && index < 96)
				return index;
		}
		
		return -1;
	}
	
	private Font fontOf(short fontID) {
		if (fontID != -1)
			return m_aDatFonts[fontID];
		
		return null;
	}
	
	public boolean isDone() {
		if (m_animation != null)
			return m_bAnimDone;
		
		return m_bFinished;
	}
	
	public void resetCursor() {
		m_aLastLineCursor[0] = 0;
		m_aLastLineCursor[1] = 0;
		m_aLineCursor[0] = 0;
		m_aLineCursor[1] = 0;
	}

	@Override
	public void dispose() {
		m_strText = null;
		m_aLastLineCursor = null;
		m_aLineCursor = null;
		m_aFontSurfaces = null;
		m_aDatFonts = null;
	}
	
}
