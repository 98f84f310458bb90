package unnamed;

/** Event posted once the grid has drawn its border and background pattern again. */
public final class BorderRenderedEvent
{
}
