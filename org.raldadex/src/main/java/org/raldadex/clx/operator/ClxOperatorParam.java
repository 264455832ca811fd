package org.raldadex.clx.operator;

/**
 * A parameter of an operator call: a name and a raw value, compiled by the operator.
 */
public class ClxOperatorParam
{
    private final String name;

    private final String value;

    public ClxOperatorParam(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
