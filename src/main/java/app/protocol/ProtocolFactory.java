package app.protocol;

import app.parser.TokenReader;

public abstract class ProtocolFactory
{
    /**
     *  Creates a TokenReader set up with the protocol's element names,
     *  attribute names and attribute values.
     */
    public static TokenReader create ()
    {
        TokenReader reader = new TokenReader();

        // The order of entries in these tables is what the index constants in ProtocolTags refer
        // to.
        reader.setElementNames     (0, ProtocolTags.elementNames);
        reader.setAttributeNames   (0, ProtocolTags.attributeNames);
        reader.setValueStrings     (0, ProtocolTags.valueStrings);

        return reader;
    }
}
