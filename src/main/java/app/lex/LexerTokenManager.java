/*
 * Splits a character stream into parser tokens by combining hand-coded literal matching with a
 * table-driven NFA, across two lexical states. getNextToken marks the token start and picks
 * startDefaultState or startCommentState from curLexState. It then backs the stream up to the end
 * of the longest match and builds the Token through createToken and setTokenValue. In the default
 * state, punctuation and a few keyword prefixes go through the matchAfterOne to matchAfterFive
 * chain. When that chain fails, backtrackKind records any shorter match and picks an NFA state
 * from which nfaMainLoop continues. Results travel through the shared fields jjmatchedKind and
 * jjmatchedPos, and NFA state sets through jjstateSet and jjrounds, so an instance carries mutable
 * scan state from call to call.
 */
package app.lex;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import ch.poole.openinghoursparser.TokenMgrError;
import ch.poole.openinghoursparser.Util;

/**
 * Token Manager.
 */
public class LexerTokenManager implements TokenManager {
  /**
   * Bit sets consulted by the jjCanMove_* methods for characters at or above 128. Each array holds
   * four 64-bit words, so together they cover the 256 values of one byte, indexed by word and then
   * by bit.
   */
  static final long[] jjbitVec0 = {0x0L, 0x0L, 0x100000000L, 0x0L};
  static final long[] jjbitVec1 = {0x7fcL, 0x0L, 0x0L, 0x0L};
  static final long[] jjbitVec2 = {0x1L, 0x0L, 0x0L, 0x0L};
  static final long[] jjbitVec3 = {0x180000L, 0x0L, 0x0L, 0x0L};
  static final long[] jjbitVec4 = {0x0L, 0x0L, 0x0L, 0x100000001L};
  static final long[] jjbitVec5 = {0x4000000040000000L, 0x0L, 0x0L, 0x0L};
  static final long[] jjbitVec6 = {0x10000000100000L, 0x0L, 0x0L, 0x0L};
  /**
   * Unlike the other tables, jjCanMove_5 indexes this one by the character's high byte, through i1
   * and l1, rather than by its low byte.
   */
  static final long[] jjbitVec7 = {0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL};
  static final long[] jjbitVec8 = {0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL};
  /**
   * A flat list of NFA state numbers. addStatesLoop and addStateRange push the entries between two
   * indexes, inclusive; for example, indexes 0 to 4 push states 29, 30, 31, 33 and 36.
   */
  static final int[] jjnextStates = {
          29, 30, 31, 33, 36, 79, 113, 115,
          117, 108, 110, 111, 100, 102, 104, 78,
          79, 81, 82, 83, 49, 85, 86, 92,
          97, 71, 73, 74, 76, 67, 69, 59,
          61, 49, 48, 63, 65, 47, 48, 49,
          51, 54, 57, 39, 40, 42
  };
  /**
   * Indexed by token kind. A non-null entry is the fixed image createToken uses instead of reading
   * the stream, while null means the image is taken from the matched input. Entry 0 serves the
   * end-of-input token.
   */
  public static final String[] tokenImages = {
          "",
          null,
          ",",
          ";",
          ":",
          "+",
          null,
          "/",
          ".",
          null,
          "[",
          "]",
          "\"",
          null,
          null,
          null,
          null,
          "||",
          "24/7",
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          "(",
          ")",
          null,
  };
  /**
   * Index positions match the values of curLexState, 0 and 1.
   */
  public static final String[] lexStateNames = {
          "DEFAULT",
          "COMMENT_STATE",
  };
  /**
   * Indexed by kind: -1 keeps the current lexical state. Kind 12, whose fixed image is a double
   * quote, switches to state 1, and kind 13 switches back to state 0.
   */
  public static final int[] jjnewLexState = {
          -1, -1, -1, -1, -1, -1, -1, -1,
          -1, -1, -1, -1, 1, 0, -1, -1,
          -1, -1, -1, -1, -1, -1, -1, -1,
          -1, -1, -1, -1, -1, -1, -1, -1,
          -1, -1, -1
  };
  /**
   * One bit per kind, found at word kind >> 6 and bit kind & 63. The set bits are kinds 0 and 2
   * through 34, and getNextToken returns matches of those kinds as tokens.
   */
  static final long[] jjtoToken = {
          0x7fffffffdL
  };
  /**
   * Uses the same per-kind bit layout as jjtoToken, with only kind 1 set.
   */
  static final long[] jjtoSkip = {
          0x2L
  };
  /**
   * Only kind 1 is set here, so getNextToken turns kind-1 matches into special tokens chained
   * ahead of the next real token instead of returning them.
   */
  static final long[] jjtoMore = {
          0x2L
  };
  /**
   * Holds the character most recently read. Both NFA loops start on the character already stored
   * here, so the literal matchers must leave the failing character in it before handing over.
   */
  protected char curChar;
  /**
   * Selects which start routine getNextToken runs. It is updated from jjnewLexState after every
   * match.
   */
  int curLexState = 0;
  int defaultLexState = 0;
  /**
   * The kind of the best match found so far; Integer.MAX_VALUE means nothing has matched yet.
   */
  int jjmatchedKind;
  /**
   * The zero-based index of the last character of the best match, so the match length is
   * jjmatchedPos + 1.
   */
  int jjmatchedPos;
  /**
   * The next write index into jjstateSet for the states that the next character will be tested
   * against.
   */
  int jjnewStateCnt;
  /**
   * A stamp for the character being processed. addState compares it with jjrounds so that a state
   * is queued at most once per character.
   */
  int jjround;
  private int jjimageLen;
  public PrintStream debugStream = System.out;
  /**
   * Holds the last round stamp of each of the 118 NFA states.
   */
  private final int[] jjrounds = new int[118];
  /**
   * Holds two halves of 118 slots each. nfaMainLoop reads the current states from one half while
   * writing the successors into the other, then swaps them.
   */
  private final int[] jjstateSet = new int[2 * 118];
  protected CharStream inputStream;
  /**
   * This buffer is reused for every token. getNextToken clears it at each token start, and
   * setTokenValue appends the matched text to it.
   */
  private final StringBuilder bufferedImage = new StringBuilder();
  private StringBuilder image = bufferedImage;
  /**
   * Set by setTokenValue to jjmatchedPos + 1, the length of the match whose text is appended.
   */
  private int lengthOfMatch;

  /**
   * Only stores the stream; nothing is read until getNextToken is called.
   */
  public LexerTokenManager(CharStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Runs when jjround would reach Integer.MAX_VALUE. It sets every stamp to MIN_VALUE and jjround
   * to MIN_VALUE + 1, so no stale stamp can equal the new round, and addState keeps treating every
   * state as unvisited.
   */
  private void reInitRounds() {
    jjround = -2147483647;
    for (int i = 118; i-- > 0; )
      jjrounds[i] = Integer.MIN_VALUE;
  }

  /**
   * Pushes jjnextStates[start..end] inclusive, writing straight into jjstateSet without the
   * jjrounds check. Because the loop is a do-while, start == end still pushes one state.
   */
  private void addStatesLoop(int start, int end) {
    do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
    } while (start++ != end);
  }

  /**
   * For characters at or above 128, hiByte selects a table, i2 picks its 64-bit word by the top
   * two bits of the low byte, and l2 is the bit of the low six bits. A high byte with no case is
   * rejected.
   */
  private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 0:
        return (jjbitVec0[i2] & l2) != 0L;
      case 32:
        return (jjbitVec1[i2] & l2) != 0L;
      case 48:
        return (jjbitVec2[i2] & l2) != 0L;
      default:
        return false;
    }
  }

  private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 32:
        return (jjbitVec3[i2] & l2) != 0L;
      default:
        return false;
    }
  }

  private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 0:
        return (jjbitVec4[i2] & l2) != 0L;
      default:
        return false;
    }
  }

  private static final boolean jjCanMove_3(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 4:
        return (jjbitVec5[i2] & l2) != 0L;
      default:
        return false;
    }
  }

  private static final boolean jjCanMove_4(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 4:
        return (jjbitVec6[i2] & l2) != 0L;
      default:
        return false;
    }
  }

  /**
   * For high byte 0 the low byte is tested against jjbitVec8. For any other high byte, only the
   * high byte is tested against jjbitVec7, so all 256 characters sharing that high byte are
   * accepted or rejected together.
   */
  private static final boolean jjCanMove_5(int hiByte, int i1, int i2, long l1, long l2) {
    switch (hiByte) {
      case 0:
        return (jjbitVec8[i2] & l2) != 0L;
      default:
        if ((jjbitVec7[i1] & l1) != 0L)
          return true;
        return false;
    }
  }

  /**
   * Skips a state already stamped in this round, so a state reachable from several current states
   * is queued only once per character.
   */
  private void addState(int state) {
    if (jjrounds[state] != jjround) {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
    }
  }

  /**
   * Does the same walk over jjnextStates as addStatesLoop, but routes each state through addState
   * so duplicates within the round are dropped.
   */
  private void addStateRange(int start, int end) {
    do {
      addState(jjnextStates[start]);
    } while (start++ != end);
  }

  private void addNewStatePair(int state1, int state2) {
    addState(state1);
    addState(state2);
  }

  /**
   * Simulates the NFA from startState, with curChar already read at index curPos, and returns the
   * number of characters read. Each round tests curChar against every current state, queues
   * successors and keeps the lowest accepted kind. A startState of -1 matches no case, so the loop
   * ends after one round and leaves any fallback recorded by backtrackKind in place.
   */
  private int nfaMainLoop(int startState, int curPos) {
    // Successors are written from the upper half, starting at slot 118, while the single start
    // state is read from slot 0; startsAt 0 and cnt 1 bound that first read.
    jjnewStateCnt = 118;
    jjstateSet[0] = startState;
    int startsAt = 0;
    int kind = Integer.MAX_VALUE;
    int cnt = 1;
    while (true) {
      if (++jjround == Integer.MAX_VALUE)
        reInitRounds();
      // Characters below 64 are tested with one bit of a 64-bit mask, characters from 64 to 127
      // use their low six bits, and higher characters are split into high and low bytes for the
      // table lookups.
      if (curChar < 64) {
        long l = 1L << curChar;
        do {
          // Walks the current half downward, from cnt - 1 to startsAt.
          switch (jjstateSet[--cnt]) {
            case 0:
              // State 0 is the start state. It can accept kind 15 and continue in state 43, or
              // accept kind 1 or kind 6, depending on which mask or test the character meets
              // first.
              if ((0x3ff000000000000L & l) != 0L) {
                if (kind > 15)
                  kind = 15;
                // State 43 re-queues itself on the same mask, so kind 15 extends over a run of
                // such characters, with the match end moving forward each round.
                addState(43);
              } else if ((0x100002600L & l) != 0L) {
                if (kind > 1)
                  kind = 1;
              } else if (curChar == 45) {
                if (kind > 6)
                  kind = 6;
              }
              // This test is independent of the chain above, so the same character can also seed
              // the states at jjnextStates[0..4].
              if (curChar == 32)
                addStatesLoop(0, 4);
              break;
            case 1:
              if (curChar == 45)
                kind = 6;
              break;
            case 19:
              // States 19, 20 and 21 form a chain that ends by accepting kind 29; the chain starts
              // when state 0 queues state 19.
              if (curChar == 46)
                jjstateSet[jjnewStateCnt++] = 20;
              break;
            case 21:
              if (curChar == 46)
                if (kind > 29)
                  kind = 29;
              break;
            case 23:
              // States 23, 24 and 25 form a similar chain that ends by accepting kind 30.
              if (curChar == 46)
                jjstateSet[jjnewStateCnt++] = 24;
              break;
            case 43:
              if ((0x3ff000000000000L & l) == 0L)
                break;
              // Kind 15 is the lowest kind this state accepts, so kind is set without comparing.
              kind = 15;
              addState(43);
              break;
            case 25:
              if (curChar == 46)
                if (kind > 30)
                  kind = 30;
              break;
            case 26:
              // Does the same seeding as the independent test in state 0, through the same
              // jjnextStates range.
              if (curChar != 32)
                break;
              addStatesLoop(0, 4);
              break;
            case 27:
              // State 27 accepts kind 31 on one character. States 28, 30, 31, 32 and 34 all reach
              // it through addState, so it is queued at most once per round.
              if (curChar == 32)
                if (kind > 31)
                  kind = 31;
              break;
            default:
              break;
          }
        } while (cnt != startsAt);
      } else if (curChar < 128) {
        // Masking with 077 drops the sixth bit, so characters 32 apart share a bit. That is why
        // most masks here carry two bits, one for each letter case, matching the upper- and
        // lower-case pairs in startDefaultState.
        long l = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--cnt]) {
            // The first matching mask decides which keyword chains start. The two tests after the
            // chain run regardless, so a character can start a chain and also queue state 23 or
            // 19.
            case 0:
              if ((0x10000000100000L & l) != 0L) {
                addStateRange(5, 8);
              } else if ((0x200000002L & l) != 0L) {
                addStatesLoop(9, 11);
              } else if ((0x1000000010000L & l) != 0L) {
                addNewStatePair(86, 106);
              } else if ((0x800000008000L & l) != 0L) {
                addStatesLoop(12, 14);
              } else if ((0x8000000080000L & l) != 0L) {
                addStateRange(15, 24);
              } else if ((0x4000000040L & l) != 0L) {
                addStatesLoop(25, 28);
              } else if ((0x80000000800000L & l) != 0L) {
                addStatesLoop(29, 30);
              } else if ((0x200000002000L & l) != 0L) {
                addStateRange(31, 36);
              } else if ((0x1000000010L & l) != 0L) {
                addStateRange(37, 42);
              } else if ((0x40000000400L & l) != 0L) {
                addStatesLoop(43, 45);
              } else if ((0x20000000200000L & l) != 0L) {
                jjstateSet[jjnewStateCnt++] = 16;
              } else if ((0x800000008L & l) != 0L) {
                jjstateSet[jjnewStateCnt++] = 9;
              } else if ((0x400000004000L & l) != 0L) {
                jjstateSet[jjnewStateCnt++] = 3;
              }
              // This mask equals the one that queues states 86 and 106 above, so that character
              // queues all three states.
              if ((0x1000000010000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 23;
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 19;
              break;
            case 2:
              if ((0x40000000400000L & l) == 0L)
                break;
              kind = 24;
              break;
            case 3:
              if ((0x800000008000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 2;
              break;
            case 4:
              if ((0x400000004000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 3;
              break;
            case 5:
              // This ends the chain 10, 9, 8, 7, 6, 5, which accepts kind 28; state 11 also
              // accepts kind 28 after a different chain.
              if ((0x1000000010L & l) != 0L)
                if (kind > 28)
                  kind = 28;
              break;
            case 6:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 5;
              break;
            case 7:
              if ((0x8000000080000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 6;
              break;
            case 8:
              if ((0x800000008000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 7;
              break;
            case 9:
              if ((0x100000001000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 8;
              break;
            case 10:
              if ((0x800000008L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 9;
              break;
            case 11:
              if ((0x400000004000L & l) != 0L)
                if (kind > 28)
                  kind = 28;
              break;
            case 12:
              if ((0x80000000800000L & l) != 0L)
                addState(11);
              break;
            case 13:
              if ((0x800000008000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 12;
              break;
            case 14:
              if ((0x400000004000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 13;
              break;
            case 15:
              if ((0x80000000800L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 14;
              break;
            case 16:
              if ((0x400000004000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 15;
              break;
            case 17:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 16;
              break;
            case 18:
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 19;
              break;
            case 20:
              if ((0x200000002000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 21;
              break;
            case 22:
              if ((0x1000000010000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 23;
              break;
            case 24:
              if ((0x200000002000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 25;
              break;
            case 28:
              if ((0x800000008000L & l) != 0L)
                addState(27);
              break;
            case 29:
              if ((0x10000000100000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 28;
              break;
            case 30:
              if ((0x200000002L & l) != 0L)
                addState(27);
              break;
            case 34:
              if ((0x8000000080000L & l) != 0L)
                addState(27);
              break;
            case 35:
              if ((0x20000000200L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 34;
              break;
            case 36:
              if ((0x400000004L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 35;
              break;
            case 37:
              // States 37, 44, 58, 66, 70, 77, 98, 105, 107 and 112 each repeat one branch of
              // state 0, pushing the same successor set on the same mask.
              if ((0x40000000400L & l) != 0L)
                addStatesLoop(43, 45);
              break;
            case 38:
              if ((0x400000004000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 39:
              if ((0x200000002L & l) != 0L)
                addState(38);
              break;
            case 40:
              if ((0x20000000200000L & l) != 0L)
                addState(38);
              break;
            case 41:
              if ((0x100000001000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 42:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 41;
              break;
            case 44:
              if ((0x1000000010L & l) != 0L)
                addStateRange(37, 42);
              break;
            case 45:
              if ((0x200000002000000L & l) == 0L)
                break;
              // Kind 19 is accepted here and again in state 46 on one further character. Either
              // length can win, and the longer one wins when both match, since later rounds
              // overwrite the match end.
              if (kind > 19)
                kind = 19;
              jjstateSet[jjnewStateCnt++] = 46;
              break;
            case 46:
              if ((0x8000000080000L & l) != 0L)
                if (kind > 19)
                  kind = 19;
              break;
            case 47:
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 45;
              break;
            case 48:
              if ((0x20000000200L & l) != 0L)
                if (kind > 23)
                  kind = 23;
              break;
            case 49:
              if ((0x800000008000L & l) != 0L)
                if (kind > 23)
                  kind = 23;
              break;
            case 50:
              if ((0x800000008L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 51:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 50;
              break;
            case 52:
              if ((0x400000004000L & l) != 0L)
                if (kind > 26)
                  kind = 26;
              break;
            case 53:
              if ((0x80000000800000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 52;
              break;
            case 54:
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 53;
              break;
            case 55:
              if ((0x80000000800L & l) != 0L)
                if (kind > 26)
                  kind = 26;
              break;
            case 56:
              if ((0x8000000080000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 55;
              break;
            case 57:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 56;
              break;
            case 58:
              if ((0x200000002000L & l) != 0L)
                addStateRange(31, 36);
              break;
            case 59:
              if ((0x800000008000L & l) != 0L)
                if (kind > 21)
                  kind = 21;
              break;
            case 60:
              if ((0x400000004000L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 61:
              if ((0x800000008000L & l) != 0L)
                addState(60);
              break;
            case 62:
              if ((0x4000000040000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 63:
              if ((0x200000002L & l) != 0L)
                addState(62);
              break;
            case 64:
              if ((0x200000002000000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 65:
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 64;
              break;
            case 66:
              if ((0x80000000800000L & l) != 0L)
                addStatesLoop(29, 30);
              break;
            case 67:
              // Both tests use the same mask. The character both accepts kind 21 and queues state
              // 68, which can then extend the match to kind 22 one character later.
              if ((0x2000000020L & l) != 0L)
              {
                jjstateSet[jjnewStateCnt++] = 68;
              }
              if ((0x2000000020L & l) != 0L)
              {
                if (kind > 21)
                  kind = 21;
              }
              break;
            case 68:
              if ((0x1000000010L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 69:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 68;
              break;
            case 70:
              if ((0x4000000040L & l) != 0L)
                addStatesLoop(25, 28);
              break;
            case 71:
              if ((0x4000000040000L & l) != 0L)
                if (kind > 21)
                  kind = 21;
              break;
            case 72:
              if ((0x20000000200L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 73:
              if ((0x4000000040000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 72;
              break;
            case 74:
              if ((0x4000000040000L & l) != 0L)
                if (kind > 23)
                  kind = 23;
              break;
            case 75:
              if ((0x400000004L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 76:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 75;
              break;
            case 77:
              if ((0x8000000080000L & l) != 0L)
                addStateRange(15, 24);
              break;
            case 78:
              if ((0x200000002L & l) != 0L)
                if (kind > 21)
                  kind = 21;
              break;
            case 79:
              if ((0x20000000200000L & l) != 0L)
                if (kind > 21)
                  kind = 21;
              break;
            case 80:
              if ((0x10000000100000L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 81:
              if ((0x200000002L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 80;
              break;
            case 82:
              if ((0x20000000200000L & l) != 0L)
                addState(60);
              break;
            case 83:
              if ((0x200000002L & l) != 0L)
                if (kind > 23)
                  kind = 23;
              break;
            case 84:
              if ((0x1000000010000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 85:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 84;
              break;
            case 86:
              if ((0x10000000100L & l) != 0L)
                if (kind > 25)
                  kind = 25;
              break;
            case 87:
              if ((0x2000000020L & l) != 0L)
                if (kind > 26)
                  kind = 26;
              break;
            case 88:
              if ((0x8000000080000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 87;
              break;
            case 89:
              if ((0x20000000200L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 88;
              break;
            case 90:
              if ((0x4000000040000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 89;
              break;
            case 91:
              if ((0x400000004000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 90;
              break;
            case 92:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 91;
              break;
            case 93:
              if ((0x10000000100000L & l) != 0L)
                if (kind > 26)
                  kind = 26;
              break;
            case 94:
              if ((0x2000000020L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 93;
              break;
            case 95:
              if ((0x8000000080000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 94;
              break;
            case 96:
              if ((0x400000004000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 95;
              break;
            case 97:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 96;
              break;
            case 98:
              if ((0x800000008000L & l) != 0L)
                addStatesLoop(12, 14);
              break;
            case 99:
              if ((0x10000000100000L & l) == 0L)
                break;
              if (kind > 24)
                kind = 24;
              break;
            case 100:
              if ((0x800000008L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 99;
              break;
            case 101:
              if ((0x2000000020L & l) != 0L)
                addState(11);
              break;
            case 102:
              if ((0x1000000010000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 101;
              break;
            case 103:
              if ((0x4000000040L & l) != 0L)
                if (kind > 28)
                  kind = 28;
              break;
            case 104:
              if ((0x4000000040L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 103;
              break;
            case 105:
              if ((0x1000000010000L & l) != 0L)
                addNewStatePair(86, 106);
              break;
            case 106:
              if ((0x200000002000L & l) != 0L)
                if (kind > 30)
                  kind = 30;
              break;
            case 107:
              if ((0x200000002L & l) != 0L)
                addStatesLoop(9, 11);
              break;
            case 108:
              if ((0x1000000010000L & l) != 0L)
                addState(62);
              break;
            case 109:
              if ((0x8000000080L & l) == 0L)
                break;
              kind = 24;
              break;
            case 110:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 109;
              break;
            case 111:
              if ((0x200000002000L & l) != 0L)
                if (kind > 29)
                  kind = 29;
              break;
            case 112:
              if ((0x10000000100000L & l) != 0L)
                addStateRange(5, 8);
              break;
            case 113:
              if ((0x10000000100L & l) != 0L)
                if (kind > 21)
                  kind = 21;
              break;
            case 114:
              if ((0x2000000020L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 115:
              if ((0x20000000200000L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 114;
              break;
            case 116:
              if ((0x20000000200000L & l) != 0L)
                if (kind > 22)
                  kind = 22;
              break;
            case 117:
              if ((0x10000000100L & l) != 0L)
                jjstateSet[jjnewStateCnt++] = 116;
              break;
            default:
              break;
          }
        } while (cnt != startsAt);
      } else {
        // i1 and l1 locate the high byte in a 256-bit set, while i2 and l2 locate the low byte.
        int hiByte = curChar >> 8;
        int i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--cnt]) {
            case 0:
              // These two tests are independent. If both pass, kind stays at 1, the lower of the
              // two.
              if (jjCanMove_0(hiByte, i1, i2, l1, l2)) {
                if (kind > 1)
                  kind = 1;
              }
              if (jjCanMove_1(hiByte, i1, i2, l1, l2)) {
                if (kind > 6)
                  kind = 6;
              }
              break;
            case 1:
              if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                if (kind > 6)
                  kind = 6;
              break;
            case 31:
              if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                addState(27);
              break;
            case 32:
              if (jjCanMove_3(hiByte, i1, i2, l1, l2))
                addState(27);
              break;
            case 33:
              if (jjCanMove_4(hiByte, i1, i2, l1, l2))
                jjstateSet[jjnewStateCnt++] = 32;
              break;
            default:
              break;
          }
        } while (cnt != startsAt);
      }
      // kind keeps the lowest kind accepted on this character, so of two rules matching the same
      // length, the lower kind wins. Recording curPos on every accepting round keeps the longest
      // match, because later rounds overwrite earlier ones.
      if (kind != Integer.MAX_VALUE) {
        jjmatchedKind = kind;
        jjmatchedPos = curPos;
        kind = Integer.MAX_VALUE;
      }
      // curPos becomes the count of characters read, which is returned when the NFA dies or input
      // ends.
      ++curPos;
      // Swaps the halves. For example, if the first round queued 2 states, then cnt becomes 120,
      // jjnewStateCnt becomes 0 and startsAt becomes 118, so the next round reads slots 118 and
      // 119. A round that queues nothing leaves cnt equal to startsAt, and the loop returns.
      if ((cnt = jjnewStateCnt) == (startsAt = 118 - (jjnewStateCnt = startsAt)))
        return curPos;
      try {
        // A read failure ends the input. The count of characters read is returned, and the last
        // recorded match stands.
        curChar = inputStream.readChar();
      } catch (java.io.IOException e) {
        return curPos;
      }
    }
  }

  /**
   * Matches in the second lexical state, using halves of 2 slots. No case queues a state, so
   * jjnewStateCnt stays 2, the swap yields i == startsAt == 2, and the loop returns 1 after the
   * first character. Each token here is therefore a single character of kind 13 or 14.
   */
  private int nfaSpecialLoop(int startState, int curPos) {
    jjnewStateCnt = 2;
    jjstateSet[0] = startState;
    int startsAt = 0;
    int i = 1;
    int kind = Integer.MAX_VALUE;

    while (true) {
      if (++jjround == Integer.MAX_VALUE)
        reInitRounds();

      if (curChar < 64) {
        long l = 1L << curChar;
        do {
          switch (jjstateSet[--i]) {
            case 0:

              // The first test passes for every character below 64 except the one whose bit is in
              // the mask. That excluded character is exactly the one the else branch tests, giving
              // kind 13, which switches back to state 0.
              if ((~l & 0x400000000L) != 0L) {
                if (kind > 14)
                  kind = 14;
              } else if (curChar == 34) {
                if (kind > 13)
                  kind = 13;
              }
            // Case 0 has no break, so it falls into this test as well; continue jumps to the loop
            // condition.
            case 1:
              if ((~l & 0x400000000L) != 0L)
                kind = 14;
              continue;
            default:
              break;
          }
        } while (i != startsAt);

      } else if (curChar < 128) {

        long l = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--i]) {

            // Every character from 64 to 127 except the one whose bit is in the mask gives kind
            // 14; kind 13 cannot arise in this range.
            case 0:
              if ((~l & 0x10000000L) != 0L)
                kind = 14;
              break;
          }
        } while (i != startsAt);
      } else {
        int hiByte = curChar >> 8, i1 = hiByte >> 6;
        long l1 = 1L << (hiByte & 077);
        int i2 = (curChar & 0xff) >> 6;
        long l2 = 1L << (curChar & 077);
        do {
          switch (jjstateSet[--i]) {
            case 0:
              // For higher characters, jjCanMove_5 alone decides whether kind 14 applies.
              if (jjCanMove_5(hiByte, i1, i2, l1, l2) && kind > 14)
                kind = 14;
              break;
          }
        } while (i != startsAt);
      }
      if (kind != Integer.MAX_VALUE) {
        jjmatchedKind = kind;
        jjmatchedPos = curPos;
        kind = Integer.MAX_VALUE;
      }
      ++curPos;
      if ((i = jjnewStateCnt) == (startsAt = 2 - (jjnewStateCnt = startsAt)))
        return curPos;
      try {
        curChar = inputStream.readChar();
      } catch (java.io.IOException e) {
        return curPos;
      }
    }
  }

  /**
   * Characters with a one-character literal finish at position 0 and never reach the NFA; for
   * example, ',' yields kind 2 of length 1. The characters '2', 'E', 'W' and '|' start longer
   * literals, so they pass a bit mask of the literals still possible to matchAfterOne. Every other
   * character goes to nfaMainLoop from state 0.
   */
  private int startDefaultState() {
    switch (curChar) {
      case '"':
        return finishToken(0, 12);
      case '(':
        return finishToken(0, 32);
      case ')':
        return finishToken(0, 33);
      case '+':
        return finishToken(0, 5);
      case ',':
        return finishToken(0, 2);
      case '.':
        return finishToken(0, 8);
      case '/':
        return finishToken(0, 7);
      case '2':
        return matchAfterOne(0x40000L);
      case ':':
        return finishToken(0, 4);
      case ';':
        return finishToken(0, 3);
      case 'E':
      case 'e':
        return matchAfterOne(0x8000000L);
      case 'H':
      case 'h':
        return finishToken(0, 9);
      case 'W':
      case 'w':
        return matchAfterOne(0x100000L);
      case '[':
        return finishToken(0, 10);
      case ']':
        return finishToken(0, 11);
      case '|':
        return matchAfterOne(0x20000L);
      default:
        break;
    }
    return nfaMainLoop(0, 0);
  }

  private int startCommentState() {
    return nfaSpecialLoop(0, 0);
  }

  /**
   * Reads the second character. At end of input, backtrackKind records any one-character fallback
   * and 1 is returned as the count read. Two '|' characters finish kind 17 at position 1.
   */
  private int matchAfterOne(long active1) {
    char ch;
    try {
      curChar = ch = inputStream.readChar();
    } catch (IOException ioe) {
      backtrackKind(0, active1);
      return 1;
    }
    switch (ch) {
      case '4':
        return matchAfterTwo(active1, 0x40000L);
      case 'A':
      case 'a':
        return matchAfterTwo(active1, 0x8000000L);
      case 'E':
      case 'e':
        return matchAfterTwo(active1, 0x100000L);
      case '|':
        if ((active1 & 0x20000L) != 0L) {
          return finishToken(1, 17);
        }
        break;
    }
    // The second character fits no literal, so the NFA resumes at index 1 from the state that
    // backtrackKind chooses.
    return backtrackToNfa(0, active1);
  }

  /**
   * ANDing with old1 keeps only literals that survived the first character. For example, after 'E'
   * the mask is 0x8000000, and a '4' gives 0, so the method backtracks to the NFA instead.
   */
  private int matchAfterTwo(long old1, long active1) {
    if ((active1 &= old1) == 0L) {
      return backtrackToNfa(0, old1);
    }
    char ch;
    try {
      curChar = ch = inputStream.readChar();
    } catch (IOException ioe) {
      // At end of input after two characters, backtrackKind(1) may record a two-character
      // fallback, and 2 characters have been read.
      backtrackKind(1, active1);
      return 2;
    }
    switch (ch) {
      case '/':
        return matchAfterThree(active1, 0x40000L);
      case 'E':
      case 'e':
        return matchAfterThree(active1, 0x100000L);
      case 'S':
      case 's':
        return matchAfterThree(active1, 0x8000000L);
    }
    return backtrackToNfa(1, active1);
  }

  /**
   * This finishes two four-character literals at position 3: '2','4','/','7' as kind 18, and
   * 'W','E','E','K' in either case as kind 20. 'E','A','S','T' continues into matchAfterFour.
   */
  private int matchAfterThree(long old1, long active1) {
    if ((active1 &= old1) == 0L) {
      return backtrackToNfa(1, old1);
    }
    char ch;
    try {
      curChar = ch = inputStream.readChar();
    } catch (IOException ioe) {
      backtrackKind(2, active1);
      return 3;
    }
    switch (ch) {
      case '7':
        if ((active1 & 0x40000L) != 0L)
          return finishToken(3, 18);
        break;
      case 'K':
      case 'k':
        if ((active1 & 0x100000L) != 0L)
          return finishToken(3, 20);
        break;
      case 'T':
      case 't':
        return matchAfterFour(active1, 0x8000000L);
    }
    return backtrackToNfa(2, active1);
  }

  private int matchAfterFour(long old1, long active1) {
    if ((active1 &= old1) == 0L) {
      return backtrackToNfa(2, old1);
    }
    char ch;
    try {
      curChar = ch = inputStream.readChar();
    } catch (IOException ioe) {
      backtrackKind(3, active1);
      return 4;
    }
    switch (ch) {
      case 'E':
      case 'e':
        return matchAfterFive(active1, 0x8000000L);
    }
    return backtrackToNfa(3, active1);
  }

  /**
   * Completing 'E','A','S','T','E','R' in either case gives kind 27, with the match ending at
   * position 5, for a length of 6.
   */
  private int matchAfterFive(long old1, long active1) {
    if ((active1 &= old1) == 0L) {
      return backtrackToNfa(3, old1);
    }
    char ch;
    try {
      curChar = ch = inputStream.readChar();
    } catch (IOException ioe) {
      backtrackKind(4, active1);
      return 5;
    }
    switch (ch) {
      case 'R':
      case 'r':
        if ((active1 & 0x8000000L) != 0L)
          return finishToken(5, 27);
        break;
    }
    return backtrackToNfa(4, active1);
  }

  /**
   * pos is the index of the last literal character accepted, so the NFA resumes on curChar at
   * index pos + 1. A -1 state from backtrackKind makes that resumption a single round, as in
   * "24/x": kind 15 is kept at position 1, 4 characters have been read, and getNextToken backs up
   * 2.
   */
  private int backtrackToNfa(int pos, long active1) {
    int startState = backtrackKind(pos, active1);
    return nfaMainLoop(startState, 1 + pos);
  }

  /**
   * Records an exact literal match ending at index pos and returns the count read. The NFA is not
   * consulted, so no longer NFA match can replace it.
   */
  private int finishToken(int pos, int regularKind) {
    jjmatchedKind = regularKind;
    jjmatchedPos = pos;
    return pos + 1;
  }

  /**
   * Records the partial literal match that stopped at the given position in
   * {@link #jjmatchedKind} and {@link #jjmatchedPos}, and returns the NFA state
   * to continue from, or -1 if there is none.
   */
  private final int backtrackKind(int pos, long active1) {
    // pos is the index of the last character read before the literal path failed. Only
    // kinds 15 and 21 can be recorded as fallbacks here. Cases 2 and 3 record one only when no
    // match has reached position 1 yet.
    switch (pos) {
      case 0:
        // After a lone 'W' or 'w', no kind is recorded, but state 67 lets the NFA accept kind 21
        // on the next character.
        if ((active1 & 0x100000L) != 0L)
          return 67;
        else if ((active1 & 0x40000L) != 0L) {
          // A lone '2' is kept as kind 15 at position 0, which getNextToken already set, and state
          // 43 lets the NFA extend the run.
          jjmatchedKind = 15;
          return 43;
        }
        return -1;
      case 1:
        // After "24", kind 15 covers both characters, and state 43 continues the run from index 2.
        if ((active1 & 0x40000L) != 0L) {
          jjmatchedKind = 15;
          jjmatchedPos = 1;
          return 43;
        } else if ((active1 & 0x100000L) != 0L) {
          // After "WE" in either case, kind 21 covers two characters. If state 68 accepts the
          // third, the NFA replaces it with kind 22 at position 2; otherwise the length of 2
          // stands.
          jjmatchedKind = 21;
          jjmatchedPos = 1;
          return 68;
        }
        return -1;
      case 2:
        if ((active1 & 0x40000L) != 0L) {
          // The guard leaves an existing match that already reaches position 1 or beyond
          // unchanged.
          if (jjmatchedPos < 1) {
            jjmatchedKind = 15;
            jjmatchedPos = 1;
          }
          return -1;
        } else if ((active1 & 0x100000L) != 0L) {
          if (jjmatchedPos < 1) {
            jjmatchedKind = 21;
            jjmatchedPos = 1;
          }
          return -1;
        }
        return -1;
      case 3:
        if ((active1 & 0x40000L) != 0L) {
          if (jjmatchedPos < 1) {
            jjmatchedKind = 15;
            jjmatchedPos = 1;
          }
          return -1;
        } else if ((active1 & 0x100000L) != 0L) {
          if (jjmatchedPos < 1) {
            jjmatchedKind = 21;
            jjmatchedPos = 1;
          }
          return -1;
        }
        return -1;
    }
    return -1;
  }

  /**
   * Sets the token's value from the matched image for the kinds that carry one.
   */
  void setTokenValue(Token t) {
    // Only kinds 21 to 28 get a value; the other kinds return before t.value is written. Each of
    // these cases appends the last jjmatchedPos + 1 characters, plus jjimageLen, which is 0 for
    // every token, to the cleared buffer and then normalises that text.
    String value;
    switch (jjmatchedKind) {
      case 21:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = Util.capitalize(image.toString());
        break;
      case 22:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        // Only the first two characters of the capitalised text are kept, so a three-letter match
        // yields a two-character value.
        value = Util.capitalize(image.toString()).substring(0,2);
        break;
      case 23:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = Util.deWeekDays2En(image.toString());
        break;
      case 24:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = Util.capitalize(image.toString());
        break;
      case 25:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        // A fixed Locale.US keeps case conversion independent of the default locale, which can map
        // some letters differently.
        value = image.toString().toUpperCase(Locale.US);
        break;
      case 26:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = image.toString().toLowerCase(Locale.US);
        break;
      case 27:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = image.toString().toLowerCase(Locale.US);
        break;
      case 28:
        image.append(this.inputStream.getSuffix(jjimageLen + (lengthOfMatch = jjmatchedPos + 1)));
        value = image.toString().toLowerCase(Locale.US);
        break;
      default:
        return;
    }
    t.value = value;
  }

  /**
   * Reads the next token from the input, linking any preceding special tokens to it.
   *
   * @return the next token; at end of input a token of kind 0
   */
  public Token getNextToken() {
    int errorLine;
    int errorColumn;
    String errorAfter = null;
    int curPos = 0;
    Token specialToken = null;
    Token matchedToken;
    // Loops past kind-1 matches, which are not tokens, gathering them as special tokens until a
    // real token or the end of input is reached.
    for (; ; ) {
      try {
        // beginToken marks the start of the token. Failing here means the input ended, so a kind-0
        // token is returned, carrying any special tokens gathered so far.
        curChar = inputStream.beginToken();
      } catch (IOException e) {
        jjmatchedKind = 0;
        matchedToken = createToken();
        matchedToken.specialToken = specialToken;
        return matchedToken;
      }
      image = bufferedImage;
      image.setLength(0);
      jjimageLen = 0;
      switch (curLexState) {
        case 0:
          jjmatchedKind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          curPos = this.startDefaultState();
          // If nothing matched, the first character becomes a one-character token of kind 34, with
          // its image taken from the input, rather than an error; any characters the NFA read past
          // it are backed up below.
          if (jjmatchedPos == 0 && jjmatchedKind > 34) {
            jjmatchedKind = 34;
          }
          break;
        case 1:
          jjmatchedKind = Integer.MAX_VALUE;
          jjmatchedPos = 0;
          curPos = this.startCommentState();
          if (jjmatchedPos == 0 && jjmatchedKind > 34) {
            jjmatchedKind = 34;
          }
      }
      if (jjmatchedKind != Integer.MAX_VALUE) {
        // curPos characters were read, but the match covers only jjmatchedPos + 1 of them.
        // For example, 4 read with position 1 matched backs up 2.
        if (jjmatchedPos + 1 < curPos)
          // back up over the characters read past the end of the match
          this.inputStream.backup(curPos - jjmatchedPos - 1);
        // Tests the kind's bit in jjtoToken, using the same word and bit layout as the table.
        if ((LexerTokenManager.jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
          matchedToken = createToken();
          matchedToken.specialToken = specialToken;
          this.setTokenValue(matchedToken);
          // The state switch happens before returning, so the following call already scans in the
          // new lexical state.
          if (LexerTokenManager.jjnewLexState[jjmatchedKind] != -1)
            curLexState = LexerTokenManager.jjnewLexState[jjmatchedKind];
          return matchedToken;
        }
        else if ((LexerTokenManager.jjtoMore[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
          // Special tokens form a list in both directions: each points back through specialToken
          // and forward through next. The newest one is attached to the token finally returned.
          matchedToken = createToken();
          if (specialToken != null) {
            matchedToken.specialToken = specialToken;
            specialToken.next = matchedToken;
          }
          specialToken = matchedToken;
        }
        if (LexerTokenManager.jjnewLexState[jjmatchedKind] != -1)
          curLexState = LexerTokenManager.jjnewLexState[jjmatchedKind];
      } else {
        // throw an error
        errorLine = inputStream.getEndLine();
        errorColumn = inputStream.getEndColumn();
        boolean eofSeen = false;
        try {
          // Probes one more character to learn whether the input has ended, and puts it back if
          // the read succeeds.
          inputStream.readChar();
          inputStream.backup(1);
        } catch (IOException e1) {
          eofSeen = true;
          // With at most one character read, there is no preceding text to report. At end of
          // input, the column moves past curChar, or to column 0 of the next line when curChar is
          // a line break.
          errorAfter = curPos <= 1 ? "" : inputStream.getImage();
          if (curChar == '\n' || curChar == '\r') {
            errorLine++;
            errorColumn = 0;
          } else {
            errorColumn++;
          }
        }
        if (!eofSeen) {
          inputStream.backup(1);
          errorAfter = curPos <= 1 ? "" : inputStream.getImage();
        }
        throw new TokenMgrError(eofSeen, curLexState, errorLine, errorColumn, errorAfter, curChar, 0);
      }
    }
  }

  /**
   * Creates a token for the current match with its image and position.
   *
   * @return the new token
   */
  protected Token createToken() {
    // A fixed image from tokenImages takes precedence over the stream's text. Kinds with null
    // entries, such as 34, use the characters actually matched.
    String im = LexerTokenManager.tokenImages[jjmatchedKind];
    String curTokenImage = im == null ? this.inputStream.getImage() : im;
    int beginLine = this.inputStream.getBeginLine();
    int beginColumn = this.inputStream.getBeginColumn();
    int endLine = this.inputStream.getEndLine();
    int endColumn = this.inputStream.getEndColumn();
    Token t = Token.newToken(jjmatchedKind, curTokenImage);
    t.beginLine = beginLine;
    t.endLine = endLine;
    t.beginColumn = beginColumn;
    t.endColumn = endColumn;
    return t;
  }
}
