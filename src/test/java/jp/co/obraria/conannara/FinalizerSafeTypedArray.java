/*
 * Robolectric shadow for TypedArray that replaces recycle. Every recycle goes on to the
 * framework's own code through the reflector interface, except one made on the thread named
 * "Finalizer", which is dropped.
 */
package jp.co.obraria.conannara;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.TypedArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host quirk (set for every test in robolectric.properties): Robolectric maps a TypedArray's data address through a weak reference, which the JVM
 * clears before AddonCatalog.finalize recycles its arrays; the pool then hands out an array whose
 * data can't be found and a later inflation fails. On a device the address is real. A recycle from
 * the finalizer thread is dropped here (the array is simply not reused).
 */
@Implements(TypedArray.class)
public class FinalizerSafeTypedArray {
	/**
	 * Filled in by Robolectric with the TypedArray instance this shadow stands behind.
	 */
	@RealObject
	private TypedArray real;

	@Implementation
	protected void recycle() {
		// "Finalizer" is the name the HotSpot JVM gives its finalizer thread.
		if (!"Finalizer".equals(Thread.currentThread().getName())) {
			reflector(Real.class, real).recycle();
		}
	}

	@ForType(TypedArray.class)
	interface Real {
		@Direct
		void recycle();
	}
}
