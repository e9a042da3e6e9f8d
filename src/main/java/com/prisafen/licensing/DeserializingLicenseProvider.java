package com.prisafen.licensing;

import com.prisafen.licensing.exception.ObjectDeserializationException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Supplies a SignedLicense read from the serialized bytes that a subclass provides.
 */
public abstract class DeserializingLicenseProvider {

    /**
     * @param context what the license is asked for, such as the Product
     * @return the serialized SignedLicense, or null when there is none
     */
    protected abstract byte[] getLicenseData(Object context);

    /**
     * @param context what the license is asked for, such as the Product
     * @return the stored SignedLicense, or null when there is none
     * @throws ObjectDeserializationException if the data is not a serialized SignedLicense
     */
    public SignedLicense getLicense(Object context) {
        byte[] data = getLicenseData(context);
        // A null from the subclass means no license. An empty array is not null: it goes on to
        // deserialize and fails there with ObjectDeserializationException.
        return data == null ? null : deserializeLicense(data);
    }

    /**
     * @param data a serialized SignedLicense
     * @return the SignedLicense read from it
     * @throws ObjectDeserializationException if the data is not a serialized SignedLicense
     */
    public SignedLicense deserializeLicense(byte[] data) {
        return deserialize(data, SignedLicense.class);
    }

    /**
     * Reads one object of the given type, for the license classes that receive serialized data.
     */
    static <T> T deserialize(byte[] data, Class<T> type) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // An object of another type makes the cast throw, and the catch below turns that into
            // ObjectDeserializationException. A serialized null passes the cast and comes back as
            // null.
            return type.cast(in.readObject());
        } catch (Exception e) {
            // Unreadable bytes and objects of another type are reported alike.
            throw new ObjectDeserializationException("Data is not a serialized " + type.getSimpleName(), e);
        }
    }
}
