package com.tormevo.sanctuary.c8;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * URL class loader with a sealed-package check and a stored access control context.
 */
class SealedPackageClassLoader extends URLClassLoader {

	private AccessControlContext accessControlContext;

	/**
	 * Only the static factories set this; the public constructors leave it null.
	 */
	protected String loaderTag;

	/**
	 * @see java.net.URLClassLoader#URLClassLoader(java.net.URL[], java.lang.ClassLoader)
	 */
	public SealedPackageClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);

		// This captures the caller's access context at construction time. The factories overwrite
		// it afterwards.
		accessControlContext = AccessController.getContext();
	}

	/**
	 * @see java.net.URLClassLoader#URLClassLoader(java.net.URL[])
	 */
	public SealedPackageClassLoader(URL[] urls) {
		super(urls);

		accessControlContext = AccessController.getContext();
	}

	/**
	 * @see java.net.URLClassLoader#URLClassLoader(java.net.URL[], java.lang.ClassLoader,
	 *      java.net.URLStreamHandlerFactory)
	 */
	public SealedPackageClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
		super(urls, parent, factory);

		accessControlContext = AccessController.getContext();
	}

	/**
	 * Checks whether the package is sealed in the manifest, falling back to
	 * the main attributes.
	 */
	private boolean isSealed(String name, Manifest man) {
		// The package name is turned into a manifest entry name, for example "a.b" becomes "a/b/".
		String path = name.replace('.', '/').concat("/");
		Attributes spec = man.getAttributes(path);
		String sealed = null;

		if (spec != null) {
			sealed = spec.getValue(Attributes.Name.SEALED);
		}

		// The per-package entry wins; the main attributes are read only when that entry gives no
		// value.
		if (sealed == null) {
			spec = man.getMainAttributes();

			if (spec != null) {
				sealed = spec.getValue(Attributes.Name.SEALED);
			}
		}

		// The comparison ignores case. A missing value counts as not sealed.
		return "true".equalsIgnoreCase(sealed);
	}

	/**
	 * Creates a class loader based on the URLs passed and the parent class loader.
	 * 
	 * @param urls
	 *            The URLs to try and load classes and resources from.
	 * @param parent
	 *            The parent class loader to use.
	 * @param loaderTag
	 * 			  Internal name associated with this classloader
	 * 
	 * @return A class loader to load the classes and resources.
	 */
	public static SealedPackageClassLoader createWithParent(final URL[] urls, final ClassLoader parent, final String loaderTag) {
		final AccessControlContext context = AccessController.getContext();

		// The cast requires SealedPackageClassLoaderImpl to be a subclass of this class. Building
		// the loader inside doPrivileged means the constructor captures the privileged context.
		SealedPackageClassLoader loader = (SealedPackageClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new SealedPackageClassLoaderImpl(urls, parent);
			}
		});

		// This replaces the context captured inside the privileged block with the caller's
		// context, taken before elevation.
		loader.accessControlContext = context;
		loader.loaderTag = loaderTag;

		return loader;
	}

	/**
	 * Creates a class loader based on the URLs passed.
	 * 
	 * @param urls
	 *            The URLs to try and load classes and resources from.
	 * @param loaderTag
	 * 			  Internal name associated with this classloader
	 * 
	 * @return A class loader to load the classes and resources.
	 */
	public static SealedPackageClassLoader create(final URL[] urls, final String loaderTag) {
		final AccessControlContext context = AccessController.getContext();

		SealedPackageClassLoader loader = (SealedPackageClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new SealedPackageClassLoaderImpl(urls);
			}
		});

		// This is the same context replacement as in createWithParent.
		loader.accessControlContext = context;
		loader.loaderTag = loaderTag;

		return loader;
	}
}
