/*
 * Carries one string of text as an event payload.
 */
package unnamed;

public final class TextEvent
{
	public TextEvent(String text)
	{
		this.text = text;			
	}

	String text;
}
