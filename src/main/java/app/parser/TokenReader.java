package app.parser;

import org.kxml2.wap.WbxmlParser;

/**
 * kXML2's WBXML pull parser with the protocol's code tables. A tag or attribute name's WBXML code
 * is its position in its table plus 5, since codes 0 to 4 are WBXML's global tokens.
 */
public class TokenReader extends WbxmlParser
{
    private String[] elementNames = new String[0];
    private String[] attributeNames = new String[0];

    public void setElementNames (int page, String[] names)
    {
        elementNames = names;
        setTagTable(page, names);
    }

    public void setAttributeNames (int page, String[] names)
    {
        attributeNames = names;
        setAttrStartTable(page, names);
    }

    public void setValueStrings (int page, String[] values)
    {
        setAttrValueTable(page, values);
    }

    /**
     * Returns the WBXML code of a tag name, or -1 for a name not in the table.
     */
    public int elementCode (String name)
    {
        return codeOf(elementNames, name);
    }

    /**
     * Returns the WBXML code of an attribute name, or -1 for a name not in the table.
     */
    public int attributeCode (String name)
    {
        return codeOf(attributeNames, name);
    }

    private static int codeOf (String[] table, String name)
    {
        for (int i = 0; i < table.length; i++)
            if (table[i].equals(name)) return i + 5;
        return -1;
    }
}
