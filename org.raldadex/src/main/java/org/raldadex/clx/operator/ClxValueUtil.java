/*
 * Converts XPath values between type codes (2 number, 3 boolean, 4 node-set, others read through
 * asString) and orders two values of any pair of types. compare picks a shared type: boolean
 * against boolean or number compares as booleans, number against number compares numerically, and
 * every other pair compares as strings.
 */
package org.raldadex.clx.operator;

import org.raldadex.xpath.XPathValue;

public class ClxValueUtil
{
    public static boolean number2boolean(XPathValue value)
    {
        // The assertion only runs with assertions enabled; otherwise asNumber is called whatever
        // the type.
        assert value.getType() == 2; // number
        final double d = value.asNumber();

        // NaN and both zeros give false, since -0.0 != 0.0 is false; so 0.5 gives true and -0.0
        // gives false.
        return !Double.isNaN(d) && d != 0.0;
    }

    public static String number2string(XPathValue value)
    {
        assert value.getType() == 2; // number
        // Double.toString writes 1 as "1.0", so a number compared as a string with "1" sorts after
        // it.
        return Double.toString(value.asNumber());
    }

    public static String boolean2string(XPathValue value)
    {
        assert value.getType() == 3; // boolean
        return Boolean.toString(value.asBoolean());
    }

    public static String nodeset2string(XPathValue value)
    {
        return value.asString();
    }

    private static int compareBoolean(boolean f, boolean s)
    {
        int f_i = (f ? 1 : 0);
        int s_i = (s ? 1 : 0);
        // false orders before true; the result is -1, 0 or 1.
        return f_i - s_i;
    }

    private static int compareNumber(double f, double s)
    {
        // Double.compare places NaN above every number and equal to itself, and puts -0.0 below
        // 0.0.
        return Double.compare(f, s);
    }

    private static int compareString(String f, String s)
    {
        // Lexicographic by UTF-16 code unit, so number 2 as "2.0" sorts after string "10".
        return f.compareTo(s);
    }

    public static int compare(XPathValue f, XPathValue s)
    {
        switch (f.getType())
        {
            case 3: // boolean
                switch (s.getType())
                {
                    case 3: // boolean
                        return compareBoolean(f.asBoolean(), s.asBoolean());
                    case 2: // number
                        // A number is reduced to a boolean first: boolean true against number 0
                        // gives 1 - 0 = 1.
                        return compareBoolean(f.asBoolean(), number2boolean(s));
                    case 4: // node-set
                        // The text "true" or "false" is compared with the node-set's string value.
                        return compareString(boolean2string(f), nodeset2string(s));
                    default:
                        return compareString(boolean2string(f), s.asString());
                }
            case 2: // number
                switch (s.getType())
                {
                    case 3: // boolean
                        return compareBoolean(number2boolean(f), s.asBoolean());
                    case 2: // number
                        return compareNumber(f.asNumber(), s.asNumber());
                    case 4: // node-set
                        return compareString(number2string(f), nodeset2string(s));
                    default:
                        return compareString(number2string(f), s.asString());
                }
            // Covers string, other and any unknown first type, all of which are compared as text.
            default:
                String f_str;
                if (f.getType() == 4) // node-set
                    f_str = nodeset2string(f);
                else
                    f_str = f.asString();

                switch (s.getType())
                {
                    case 3: // boolean
                        return compareString(f_str, boolean2string(s));
                    case 2: // number
                        return compareString(f_str, number2string(s));
                    case 4: // node-set
                        return compareString(f_str, nodeset2string(s));
                    default:
                        return compareString(f_str, s.asString());
                }
        }
    }
}
