package app.bookmarks

/**
 * Reported when unsubscribing a bookmark's notification topic fails.
 */
class UnsubscribeTopicException(topic: String, cause: Throwable?) :
    Exception("Can't unsubscribe from topic $topic", cause)
