package app.collections;

/**
 * Base of the collection helpers.
 */
abstract class CollectionBase {
}
