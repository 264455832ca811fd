/*
 * Static helpers: one maps integer value type codes to readable names, the other scans an XPath
 * string character by character and collects the names after each '$' outside quoted literals,
 * without parsing the expression.
 */
package org.raldadex.xpath;

import java.util.HashSet;
import java.util.Set;

public class XPathUtil
{
    public static String getValueTypeName(int valueType)
    {
        switch (valueType)
        {
            case 3:
                return "boolean";
            case 2:
                return "number";
            case 4:
                return "node-set";
            case 1:
                return "string";
            case 0:
                return "other";
            default:
                // Codes outside 0 to 4 give "unknown(n)", for example "unknown(7)".
                return "unknown(" + Integer.toString(valueType) + ")";
        }
    }

    public static String getValueTypeName(XPathValue value)
    {
        return getValueTypeName(value.getType());
    }

    /**
     * A small state machine: outside a token, a quote opens a string state and '$' opens a
     * variable state; the matching quote or the first non-name character returns to the neutral
     * state.
     */
    public static Set extractVariableNames(String xpath)
    {
        final int TOKEN_NONE = 0;
        final int TOKEN_STR_DQ = 1;
        final int TOKEN_STR_SQ = 2;
        final int TOKEN_VAR = 3;

        Set vars = new HashSet();

        int token = TOKEN_NONE;
        StringBuffer varName = new StringBuffer();

        for (int i = 0; i < xpath.length(); i++)
        {
            char c = xpath.charAt(i);

            if (token == TOKEN_NONE)
            {
                // A backslash skips the following character, so an escaped quote or '$' opens no
                // token.
                if (c == '\\')
                    i++;
                else if (c == '\'')
                    token = TOKEN_STR_SQ;
                else if (c == '"')
                    token = TOKEN_STR_DQ;
                else if (c == '$')
                    token = TOKEN_VAR;
            } else if (token == TOKEN_STR_DQ)
            {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    token = TOKEN_NONE;
            } else if (token == TOKEN_STR_SQ)
            {
                if (c == '\\')
                    i++;
                else if (c == '\'')
                    token = TOKEN_NONE;
            } else if (token == TOKEN_VAR)
            {
                // Letters, digits, '-', '_' and '.' extend the name, so "$a.b + $c" yields "a.b"
                // at the space and "c" at the end; a ':' ends it, so "$p:n" yields "p".
                if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                {
                    varName.append(c);
                } else
                {
                    // A '$' followed straight away by a non-name character adds the empty string.
                    vars.add(varName.toString());
                    varName = new StringBuffer();
                    token = TOKEN_NONE;
                }
            } else
                assert false;
        }

        // A variable that runs to the end of the string has no terminating character, so it is
        // added here.
        if (token == TOKEN_VAR)
            vars.add(varName.toString());

        return vars;
    }

    /**
     * The private constructor prevents instantiation, and the assertion fails if it is ever
     * reached through reflection.
     */
    private XPathUtil()
    {
        assert false;
    }
}
