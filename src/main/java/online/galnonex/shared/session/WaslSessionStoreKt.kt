/*
 * Declares WaslSessionStoreKt as an empty class with no fields or methods.
 */
package online.galnonex.shared.session

class WaslSessionStoreKt
