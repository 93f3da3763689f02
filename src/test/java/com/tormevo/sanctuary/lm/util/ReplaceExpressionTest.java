package com.tormevo.sanctuary.lm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.tormevo.sanctuary.c8.Product;

class ReplaceExpressionTest {

	private static Product product(String standard, String custom) {
		Map<String, String> std = attrs(standard);
		Map<String, String> cst = attrs(custom);
		return (Product) Proxy.newProxyInstance(Product.class.getClassLoader(), new Class<?>[] { Product.class },
				(proxy, m, args) -> {
					if (m.getName().equals("getStandardAttributeValue")) {
						return std.get(args[0]);
					}
					if (m.getName().equals("getCustomAttributeValue")) {
						return cst.get(args[0]);
					}
					throw new UnsupportedOperationException(m.getName());
				});
	}

	private static Map<String, String> attrs(String pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : pairs.split(",")) {
			if (pair.contains("=")) {
				map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		return map;
	}

	private static Object eval(Product a, Product b, String expr) {
		ReplaceExpression exp = new ReplaceExpression(a, b, expr);
		assertEquals(exp.getResult(), exp.evaluate());
		return exp.getResult();
	}

	@Test
	void operatorsCompareNumbersNumerically() {
		Product ten = product("upd=10", "");
		Product nine = product("upd=9", "");
		assertEquals(Boolean.TRUE, eval(ten, nine, "upd >"));
		assertEquals(Boolean.TRUE, eval(ten, nine, "upd>="));
		assertEquals(Boolean.FALSE, eval(ten, nine, "upd <"));
		assertEquals(Boolean.FALSE, eval(ten, nine, "upd <="));
		assertEquals(Boolean.FALSE, eval(ten, nine, "upd ="));
		assertEquals(Boolean.TRUE, eval(ten, nine, "upd !="));
		assertEquals(Boolean.TRUE, eval(ten, product("upd=10.0", ""), "upd ="));
		assertEquals(Boolean.TRUE, eval(nine, nine, "upd <="));
	}

	@Test
	void textWhenEitherValueIsNotANumber() {
		assertEquals(Boolean.TRUE, eval(product("lvl=abc", ""), product("lvl=abd", ""), "lvl <"));
		// "10" sorts before "9x" as text
		assertEquals(Boolean.TRUE, eval(product("lvl=10", ""), product("lvl=9x", ""), "lvl <"));
	}

	@Test
	void customAttributeIsUsedWhenNoStandardOne() {
		Product a = product("", "edition=3");
		Product b = product("edition=2", "edition=5");
		assertEquals(Boolean.TRUE, eval(a, b, "edition >"));
	}

	@Test
	void noResultWhenItCannotBeEvaluated() {
		Product a = product("upd=1", "");
		Product b = product("upd=2", "");
		assertNull(eval(a, product("", ""), "upd <"));
		assertNull(eval(a, b, "upd"));
		assertNull(eval(a, b, "upd =<"));
		assertNull(eval(a, b, "upd <>"));
		assertNull(eval(a, b, "<"));
	}
}
