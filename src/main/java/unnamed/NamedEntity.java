/*
 * Base for elements with a name and a numeric id. The synchronized nextId hands out 1, 2, 3 and so
 * on from one counter shared by every subclass.
 */
package unnamed;

public abstract class NamedEntity extends Element
{
    public String name;
    public long id;
    private static long idCounter = 0;

    public NamedEntity()
    {
    }

    public NamedEntity(String name, long id)
    {
        this.name = name;
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public static synchronized long nextId()
    {
        return ++idCounter;
    }
}
