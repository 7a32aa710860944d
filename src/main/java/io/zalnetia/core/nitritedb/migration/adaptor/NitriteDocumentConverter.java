package io.zalnetia.core.nitritedb.migration.adaptor;

import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;

/**
 * Specify conversion between a Java object and its corresponding all-fields nitrite document.
 *
 * <p>The no-arg static method provides conversion being the identity.
 */
public interface NitriteDocumentConverter<T> {

	T fromDocument(NitriteDocument document);

	NitriteDocument toDocument(T object);


	/**
	 * Identity conversion for stores whose values are raw documents. The same object is returned
	 * in both directions.
	 */
	static NitriteDocumentConverter<NitriteDocument> passThrough() {

		return new NitriteDocumentConverter<>() {

			@Override
			public NitriteDocument fromDocument(NitriteDocument document) {
				return document;
			}

			@Override
			public NitriteDocument toDocument(NitriteDocument object) {
				return object;
			}

		};
	}

}
