package app.bookmarks

/**
 * Reported when subscribing a bookmark's notification topic fails.
 */
class SubscribeTopicException(topic: String, cause: Throwable?) :
    Exception("Can't subscribe to topic $topic", cause)
