package app.core

/** Thrown when a user without an ad-free or pro subscription adds a bookmark beyond the free limit (three). */
class BookmarkLimitException : Exception("Bookmark limit reached")
