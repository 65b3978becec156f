package app.lex

import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Test

class LexerTokenManagerTest {
    private fun tokens(text: String): List<Token> {
        val lexer = LexerTokenManager(ReaderCharStream(StringReader(text)))
        return generateSequence { lexer.nextToken }.takeWhile { it.kind != 0 }.toList()
    }

    @Test
    fun openingHoursGiveTheGrammarsTokensAndAnUnknownCharacterItsOwn() {
        val tokens = tokens("Mo-Fr 08:00-19:00; Sa 09:00-12:00")

        // weekday 21, hyphen 6, number 15, colon 4, semicolon 3; spaces are skipped
        assertEquals(listOf(21, 6, 21, 15, 4, 15, 6, 15, 4, 15, 3, 21, 15, 4, 15, 6, 15, 4, 15), tokens.map { it.kind })
        assertEquals("Mo-Fr08:00-19:00;Sa09:00-12:00", tokens.joinToString("") { it.image })
        assertEquals(12, tokens[6].beginColumn)
        // a German weekday (23) carries its English name; "24/7" is one token (18)
        assertEquals(listOf(23 to "Tu", 18 to "24/7"), tokens("Di 24/7").map { it.kind to (it.value ?: it.image) })
        // a character the grammar has no token for comes alone, as UNEXPECTED_CHAR (34)
        assertEquals(listOf(21, 34, 15), tokens("Mo § 10").map { it.kind })
    }
}
