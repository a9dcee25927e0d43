/*
 * Holds a name and a data string that are serialized together as "name|data". The pair counts as
 * valid only when both parts are non-null. parse and set fall back to the invalid state on
 * malformed input, and serialize returns null for that state.
 */
package shape;

public class BitmapFilterData
{
    private String name;
    private String data;

    public BitmapFilterData()
    {
    }

    public BitmapFilterData(String  s)
    {
    	parse(s);
    }

    public void copyFrom(BitmapFilterData src)
    {
        name = src.name;
        data = src.data;
    }
    
    public String getData()
    {
        return data;
    }
    
    public String getName()
    {
        return name;
    }

    public boolean differsFromString(String s)
    {
    	BitmapFilterData spfile2 = new BitmapFilterData(s);
        return differsFrom(spfile2);
    }
    
    /**
     * Two invalid values count as equal. A valid value differs from an invalid one, and from any
     * valid value whose name or data differs.
     */
    public boolean differsFrom(BitmapFilterData spfile2)
    {
        if (isValid())
        {
            if (!spfile2.isValid() || !name.equals(spfile2.name) || !data.equals(spfile2.data))
                return true;
        }
        else if (spfile2.isValid())
            return true;
        return false;
    }

    public boolean isValid()
    {
        return name != null && data != null;
    }

    public void parse(String s)
    {
        if (s == null)
            name = data = null;
        else
        {
            // Splits at the first '|', so "a|b|c" gives name "a" and data "b|c". A string without
            // '|', or with an empty name such as "|x", leaves the pair invalid.
            int pos = s.indexOf('|');
            if (pos >= 0)
            {
                name = s.substring(0, pos);
                data = s.substring(pos + 1);
                if (name.isEmpty())
                    name = data = null;
            }
            else
                name = data = null;
        }
    }
    
    public void clear()
    {
        this.name = this.data = null;
    }
    
    public String serialize()
    {
        if (isValid())
            return name + "|" + data;
        else
            return null;
    }

    /**
     * Sets the name and data.
     */
    public void set(String name, String data)
    {
        // Same rule as parse: an empty name or null data clears both fields instead of keeping a
        // half-set pair.
        if (name == null || name.isEmpty() || data == null)
        {
            this.name = null;
            this.data = null;
        }
        else
        {
            this.name = name;
            this.data = data;
        }
    }
    
    @Override
    public String toString() 
    {
        return "LGraphicBitmapFilterData(mName=" + name + ",mData=" + data + ")";
    }
}
