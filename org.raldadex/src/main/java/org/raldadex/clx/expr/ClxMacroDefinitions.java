/*
 * Gathers macros that share one header, keyed by name in a LinkedHashMap so iteration follows
 * insertion order. It also carries two collections, macro calls and operator calls, that callers
 * may replace after construction.
 */
package org.raldadex.clx.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ClxMacroDefinitions {

	private final ClxHeader header;
	private final Map macros;
	/**
	 * These start as empty lists, so the getters return a collection even if no setter has run.
	 */
	private Collection macroCalls = new ArrayList(0);
    private Collection operatorCalls = new ArrayList(0);

    public ClxMacroDefinitions(ClxHeader header) {
		this.header = header;
		this.macros = new LinkedHashMap();
	}

	public ClxHeader getHeader() {
		return header;
	}

	public ClxMacro getMacro(String macroName) {
        return (ClxMacro) macros.get(macroName);
	}

	public Collection getMacros() {
		return macros.values();
	}

    public Set getMacroNames() {
        return macros.keySet();
    }

    /**
     * Returns the live map, so changes made through it, or through the keys and values views,
     * change these definitions.
     */
    public Map getMacroMap() {
        return macros;
    }

    /**
     * A macro whose name is already present replaces the old one, which is returned; null means
     * the name was new.
     */
    public ClxMacro addMacro(ClxMacro macro) {
        return (ClxMacro) macros.put(macro.getName(), macro);
    }

    /**
     * Returns the last macro displaced by a name clash, or null if none was. For example, with B
     * already present, adding A, B', A' displaces B and then A, so A is returned.
     */
    public ClxMacro addMacroAll(Collection macroCol) {
        ClxMacro duplicate = null;
        for (Iterator i = macroCol.iterator(); i.hasNext();) {
            ClxMacro old = addMacro((ClxMacro) i.next());
            if (old != null)
                duplicate = old;
        }
        return duplicate;
    }

    public Collection getMacroCalls() {
        return macroCalls;
    }

    public void setMacroCalls(Collection macroCalls) {
        this.macroCalls = macroCalls;
    }

    public Collection getOperatorCalls() {
        return operatorCalls;
    }

    public void setOperatorCalls(Collection operatorCalls) {
        this.operatorCalls = operatorCalls;
    }

    /**
     * Lists only the macro names, space separated, inside braces.
     */
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
        for (Iterator i = macros.keySet().iterator(); i.hasNext();) {
            sb.append(i.next());
			if (i.hasNext())
				sb.append(" ");
		}
		sb.append("}");
		return sb.toString();
	}
}
