package com.tormevo.sanctuary.lm.util;

import com.tormevo.sanctuary.c8.Product;

import java.math.BigDecimal;

/**
 * A "NAME OP" replacement rule between two products: the value of the standard or custom
 * attribute NAME of a is compared with that of b by OP (one of &lt; &lt;= = != &gt;= &gt;),
 * numerically when both values are numbers, else as text.
 */
public class ReplaceExpression {

	private static final String OPERATOR_CHARS = "<>=!"; //$NON-NLS-1$

	private final Product a;

	private final Product b;

	private final String expression;

	private Boolean result;

	public ReplaceExpression(Product a, Product b, String expression) {
		this.a = a;
		this.b = b;
		this.expression = expression;
		this.result = compute();
	}

	/**
	 * The result computed on construction: a Boolean, or null when it cannot be evaluated.
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * Evaluates the expression again.
	 */
	public Object evaluate() {
		result = compute();
		return result;
	}

	/**
	 * Null when a, b or the expression is missing, when the name is empty or either product lacks
	 * the attribute, and when the operator is not one of the six.
	 */
	private Boolean compute() {
		if (a == null || b == null || expression == null) {
			return null;
		}
		String expr = expression.trim();
		int opStart = expr.length();
		// The operator is the trailing run of <>=! characters, so "price <=" splits into "price"
		// and "<=". A name that ends in one of these characters loses it to the operator, and "=="
		// or "=<" give null.
		while (opStart > 0 && OPERATOR_CHARS.indexOf(expr.charAt(opStart - 1)) != -1) {
			opStart--;
		}
		String name = expr.substring(0, opStart).trim();
		String op = expr.substring(opStart);
		if (name.length() == 0) {
			return null;
		}
		String va = valueOf(a, name);
		String vb = valueOf(b, name);
		if (va == null || vb == null) {
			return null;
		}
		int cmp;
		try {
			// Numbers compare by value, so "10" is above "9" (as text it is below), and "1.0"
			// equals "1".
			cmp = new BigDecimal(va.trim()).compareTo(new BigDecimal(vb.trim()));
		} catch (NumberFormatException e) {
			// As text the values compare untrimmed and case-sensitive, by UTF-16 code unit.
			cmp = va.compareTo(vb);
		}
		if ("<".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp < 0);
		} else if ("<=".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp <= 0);
		} else if ("=".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp == 0);
		} else if ("!=".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp != 0);
		} else if (">=".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp >= 0);
		} else if (">".equals(op)) { //$NON-NLS-1$
			return Boolean.valueOf(cmp > 0);
		}
		return null;
	}

	private static String valueOf(Product p, String name) {
		// A standard attribute hides a custom one of the same name.
		String value = p.getStandardAttributeValue(name);
		return value != null ? value : p.getCustomAttributeValue(name);
	}
}
