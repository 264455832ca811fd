/*
 * An immutable macro definition: a name, a set of parameter names, a formula used as its output,
 * and the header it belongs to.
 */
package org.raldadex.clx.expr;

import java.util.Iterator;
import java.util.Set;

public class ClxMacro {

	private final String name;
	private final ClxHeader header;
	private final Set params;
	private final ClxFormula output;

	public ClxMacro(String name, Set params, ClxFormula output, ClxHeader header) {
		this.name = name;
		this.header = header;
		this.params = params;
		this.output = output;
	}

	public String getName() {
		return name;
	}

	public ClxHeader getHeader() {
		return header;
	}

	public ClxFormula getOutput() {
		return output;
	}

	public Set getParams() {
        return params;
    }

    /**
     * Builds name(p1, p2){output}, with parameters in the set's iteration order. The comma
     * separator is only added while more parameters remain, so an empty set gives name(){output}.
     */
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name).append("(");
		for (Iterator i = params.iterator(); i.hasNext();) {
			sb.append(i.next());
			if (i.hasNext())
				sb.append(", ");
		}
		sb.append(")");
		sb.append("{").append(output).append("}");
		return sb.toString();
	}

}
