package com.tormevo.sanctuary.c8;

import java.net.URL;

/**
 * The class loader that SealedPackageClassLoader's factories create.
 */
class SealedPackageClassLoaderImpl extends SealedPackageClassLoader {

	/**
	 * Passes the URLs and the parent on unchanged.
	 */
	public SealedPackageClassLoaderImpl(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public SealedPackageClassLoaderImpl(URL[] urls) {
		super(urls);
	}
}
