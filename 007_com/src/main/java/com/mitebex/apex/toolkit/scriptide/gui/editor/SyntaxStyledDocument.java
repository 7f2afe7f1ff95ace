/*
 * Keeps a Swing styled document's highlighting in step with its text. After each insert or removal
 * the superclass applies the edit, then styleTextArea widens the touched offset to a surrounding
 * range, re-lexes that slice, and colors each token with attribute sets read from the shared
 * ConfigModel. The config must be set before any styling, because the constructor already reads
 * it. BadLocationException and IOException raised while styling are handled after the edit has
 * been applied.
 */
package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Used with the Editor GUI component to do syntax highlighting in the editor
 * after the user types or removes characters.
 */
public class SyntaxStyledDocument extends DefaultStyledDocument
{
	/**
	 * Serialization version identifier.
	 */
    private static final long serialVersionUID = 5396319681408062595L;

	/**
	 * Source of every attribute set used for styling; each one is read through getConfig when a
	 * token is styled.
	 */
	private ConfigModel config;

	public SyntaxStyledDocument(ConfigModel config)
	{
		super();
		// Must come before the next line, which dereferences config; a null ConfigModel fails
		// here.
		setConfig(config);
		// A new document has length 0, so this merges the editor attributes into the single
		// initial paragraph only (replace is false).
		setParagraphAttributes(0, this.getLength(), this.config.getEditorAttributes(), false);
	}

	@Override
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
	{
		super.insertString(offset, str, a);
		// Styling runs after insertion so the lexer sees the new text; for example, inserting
		// "abc" at offset 10 restyles around offsets 10 to 13.
		styleTextArea(offset, str.length());
	}

	@Override
	public void remove(int offset, int length) throws BadLocationException
	{
		super.remove(offset, length);
		// After a removal no new span exists, so only the area around the join point is restyled.
		styleTextArea(offset, 0);
	}

	private void styleTextArea(int offset, int arrayOffset) throws BadLocationException
	{
		try
		{
			// The whole text is fetched so the boundary searches can look beyond the edited span
			// in both directions.
			String text = this.getText(0, this.getLength());
			int startPos = getStartOffset(text, offset);
			int endPos = getEndOffset(text, offset+arrayOffset);
			String sub = null;

			// empty range, nothing to restyle
			if (startPos > endPos)
			{
				return;
			}
			// Makes endPos exclusive for substring, clamped to the length; with length 20, endPos
			// 5 becomes 6 and endPos 19 becomes 20.
			endPos = (endPos+1 >= this.getLength() ? this.getLength() : endPos+1);
			sub = text.substring(startPos, endPos);
			// startPos maps the slice-relative token offsets back to document positions.
			styleElements(startPos, sub);
		}
		catch (BadLocationException ex)
		{
			// An out-of-range offset leaves the styling unchanged instead of failing an edit that
			// is already in the document.
			return;
		}
		catch (IOException ex)
		{
			ErrorHandler.nonfatalInform(null, ex);
			return;
		}
	}

	// Finds the start of the logical line around the given offset
	private int getStartOffset(String text, int offset)
	{
		// An offset at or past the end is moved to the last character; for empty text this yields
		// -1, neither loop runs, and resetRange turns it into 0.
		int currentOffset = (offset >= text.length() ? text.length()-1 : offset);

		// Steps back over newlines at the offset, so a position on a line break is searched from
		// the text before it.
		for (; currentOffset>0; --currentOffset)
		{
			if (text.charAt(currentOffset) != '\n')
			{
				break;
			}
		}
		for (; currentOffset>0; --currentOffset)
		{
			if (text.charAt(currentOffset) == '\n')
			{
				String temp = text.substring(0, currentOffset);
				if (temp.trim().endsWith(""))
				{
					continue;
				}
				return resetRange(currentOffset, text.length());
			}
		}
		return resetRange(currentOffset, text.length());
	}

	// Finds the end of the logical line around the given offset
	private int getEndOffset(String text, int offset)
	{
		int currentOffset = offset;

		for (; currentOffset > 0 && currentOffset < text.length(); ++currentOffset)
		{
			if (text.charAt(currentOffset) != '\n')
			{
				break;
			}
		}

		// Scans forward for a newline; if none is found, currentOffset ends at text.length(),
		// which resetRange lowers to length-1.
		for (; currentOffset >= 0 && currentOffset < text.length(); ++currentOffset)
		{
			if (text.charAt(currentOffset) == '\n')
			{
				String temp = text.substring(0, currentOffset);
				if (temp.trim().endsWith(""))
				{
					continue;
				}
				return resetRange(currentOffset, text.length());
			}
		}
		return resetRange(currentOffset, text.length());
	}

	private int resetRange(int offset, int size)
	{
		// Clamps into [0, size-1]; for example, offset 12 with size 10 gives 9, and size 0 gives
		// -1, which the next line raises to 0.
		int min = (offset >= size ? size-1 : offset);
		min = (min < 0 ? 0 : min);
		return min;
	}

	private void styleElements(int offset, String text) throws IOException
	{
		Lexer lex = new Lexer(new StringReader(text));
		// yylex returns null at end of input, which ends the loop.
		for (Token tmp=lex.yylex(); tmp!=null; tmp=lex.yylex())
		{
			// For example, a slice starting at 40 with a token offset of 3 styles from document
			// offset 43.
			int currentOffset = offset+tmp.getOffset();

			if (tmp instanceof KeywordToken)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getKeywordAttributes(), false);
			}
			else if (tmp instanceof OperatorToken)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getOperatorAttributes(), false);
			}
			else if (tmp instanceof LiteralToken)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getLiteralAttributes(), false);
			}
			else if (tmp instanceof VariableToken)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getVariableAttributes(), false);
			}
			else if (tmp instanceof MiscToken && ((MiscToken)tmp).getID() == MiscToken.ID.id_comment)
			{
				// Comment tokens are styled one character shorter than their length.
				this.setCharacterAttributes(currentOffset, tmp.getLength()-1, this.getConfig().getCommentAttributes(), false);
			}
			else if (tmp instanceof MiscToken && ((MiscToken)tmp).getID() == MiscToken.ID.id_label)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getLabelAttributes(), false);
			}
			else if (tmp instanceof MiscToken && ((MiscToken)tmp).getID() == MiscToken.ID.id_par)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getParenthesisAttributes(), false);
			}
			else if (tmp instanceof MiscToken && ((MiscToken)tmp).getID() == MiscToken.ID.id_subroutine)
			{
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getSubroutineAttributes(), false);
			}
			else
			{
				// Any other token, including MiscTokens with other IDs, gets the plain editor
				// attributes, which overwrite earlier highlighting.
				this.setCharacterAttributes(currentOffset, tmp.getLength(), this.getConfig().getEditorAttributes(), false);
			}
		}
	}

	private ConfigModel getConfig()
	{
		return this.config;
	}

	private void setConfig(ConfigModel config)
	{
		this.config = config;
	}
}
