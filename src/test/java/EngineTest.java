/*
 * Exercises the puzzle engine directly, with no emulator. Each test builds a fresh DancingSudoku,
 * presets fields such as difficulty or the working grid, calls generate, setValue,
 * adjustCandidate, getCandidates, findBestCell or the stepped solver, and then reads back
 * solution, board, working, unsolvedCount and the conflict state. repeatedBits and inputConflicts
 * are static, so each is read right after the call that sets it. JobsTest reuses validSolution and
 * toInt to check grids the running game solved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The puzzle engine as RandomSource drives it: generate per difficulty, setValue with conflict
 * marks, notes, the hint search and the stepped solver.
 */
public class EngineTest
{
    /**
     * Each pass i checks row i, column i and box i together by setting bit 1 << digit for every
     * cell. The box index maps k to x = i / 3 * 3 + k % 3 and y = i % 3 * 3 + k / 3, so i = 4
     * covers x 3..5 and y 3..5. The two diagonals come out the same on every pass and are tested
     * only when diagonals is true.
     */
    static boolean validSolution(int g[][], boolean diagonals)
    {
        for (int i = 0; i < 9; i++)
        {
            int row = 0, col = 0, box = 0, d1 = 0, d2 = 0;

            for (int k = 0; k < 9; k++)
            {
                row |= 1 << g[k][i];
                col |= 1 << g[i][k];
                box |= 1 << g[i / 3 * 3 + k % 3][i % 3 * 3 + k / 3];
                d1 |= 1 << g[k][k];
                d2 |= 1 << g[k][8 - k];
            }

            // 0x3fe has exactly bits 1 to 9 set. An empty cell sets bit 0 and a repeated digit
            // leaves one of bits 1 to 9 clear, so either case fails the comparison.
            if (row != 0x3fe || col != 0x3fe || box != 0x3fe || diagonals && (d1 != 0x3fe || d2 != 0x3fe))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets phase to 0, then calls step until it returns true. It returns the same object, so a
     * caller can read solveState, solution or working straight off the result.
     */
    static DancingSudoku solve(DancingSudoku p)
    {
        p.phase = 0;
        while (!p.step())
        {
        }
        return p;
    }

    @Test
    public void everyDifficultyGivesAUniquePuzzleThatTypingTheSolutionFinishes()
    {
        // Difficulties 0 to 5 are all generated; only difficulty 4 has to satisfy the diagonals as
        // well.
        for (int d = 0; d <= 5; d++)
        {
            DancingSudoku p = new DancingSudoku();
            p.generate(d);
            assertTrue("difficulty " + d, validSolution(p.solution, d == 4));
            int givens = 81 - p.unsolvedCount;
            // Clue bounds per difficulty: at least 40 clues for 0, 30 to 33 for 1, and fewer than
            // 33 for every other difficulty.
            assertTrue("difficulty " + d + " has " + givens + " clues", d == 0 ? givens >= 40 : d == 1 ? givens >= 30 && givens <= 33 : givens < 33);

            if (d != 4)
            {
                // Solving the shown clues (diagonals not modelled) gives exactly the stored answers.
                DancingSudoku s = new DancingSudoku();
                for (int x = 0; x < 9; x++)
                    for (int y = 0; y < 9; y++)
                        s.working[x][y] = (short) p.board[x][y];
                // Difficulty 6 makes the solver report whether the grid has zero, one or several
                // answers (solveState 0, 1 or 2), as solverAnswersNoneOneOrSeveral shows; 1 here
                // proves the clues are unique.
                s.difficulty = 6;
                solve(s);
                assertEquals(1, s.solveState);
                assertArrayEquals(p.solution, s.solution);
            }

            // Each board cell that is still empty gets its answer through setValue. Once done,
            // unsolvedCount and remaining must both be 0 and none of the three repeatedBits words
            // may hold a mark.
            for (int x = 0; x < 9; x++)
                for (int y = 0; y < 9; y++)
                    if (p.board[x][y] == 0)
                        p.setValue(x, y, p.solution[x][y]);
            assertEquals(0, p.unsolvedCount);
            assertEquals(0, p.remaining);
            assertEquals(0, DancingSudoku.repeatedBits[0] | DancingSudoku.repeatedBits[1] | DancingSudoku.repeatedBits[2]);
        }
    }

    @Test
    public void tutorialPuzzleHoldsTheDeductionsTheScriptShows()
    {
        // Difficulty 5 gives a fixed puzzle, so these exact cells can be checked; the
        // getCandidates array is indexed by digit, and 1 means the digit is still allowed.
        DancingSudoku p = new DancingSudoku();
        p.generate(5);
        assertEquals(0, p.board[2][2]);
        assertEquals(1, p.solution[2][2]);
        assertEquals(2, p.solution[1][2]);
        assertEquals(9, p.solution[0][1]);
        assertEquals(0, p.board[0][0]);
        byte c[] = p.getCandidates(2, 2);
        assertEquals(1, c[1]);
    }

    @Test
    public void conflictsAreMarkedAndClearedWithTheCell()
    {
        DancingSudoku p = new DancingSudoku();
        p.difficulty = 1;
        // Cells (0, 0) and (4, 0) share y = 0, which puts them in the same row, so the second 5
        // marks both cells and makes each blink.
        p.setValue(0, 0, 5);
        assertFalse(DancingSudoku.inputConflicts);
        p.setValue(4, 0, 5);
        assertTrue(DancingSudoku.inputConflicts);
        assertTrue(p.isRepeated(0, 0) && p.isRepeated(4, 0));
        assertTrue(p.blinkCount >= 2);
        p.setValue(4, 0, 0);
        assertFalse(p.isRepeated(0, 0) || p.isRepeated(4, 0));
        // (1, 1) is in neither row 0 nor column 0 with the remaining 5 at (0, 0), so only the
        // shared top-left box can mark it.
        p.setValue(1, 1, 5);
        assertTrue("same box", p.isRepeated(1, 1));
        p.setValue(1, 1, 0);

        // The diagonals count only on difficulty 4.
        p.setValue(8, 8, 5);
        assertFalse(p.isRepeated(8, 8));
        p.setValue(8, 8, 0);
        p.difficulty = 4;
        // (8, 8) shares only the main diagonal with (0, 0), so it is marked only once difficulty 4
        // turns the diagonals on.
        p.setValue(8, 8, 5);
        assertTrue(p.isRepeated(8, 8));
    }

    @Test
    public void theCentreCellSeesBothDiagonalsOnDifficulty4()
    {
        DancingSudoku p = new DancingSudoku();
        p.difficulty = 4;
        // The digits are written straight into working without setValue. (2, 2) lies on the main
        // diagonal and (6, 2) on the other one (6 + 2 = 8); neither shares a row, column or box
        // with (4, 4), so only the diagonals can rule out 5 and 7.
        p.working[2][2] = 5;
        p.working[6][2] = 7;
        byte c[] = p.getCandidates(4, 4);
        assertEquals(0, c[5]);
        assertEquals(0, c[7]);
        assertEquals(1, c[6]);
    }

    @Test
    public void notesKeepFourDigitsInTheirSlots()
    {
        DancingSudoku p = new DancingSudoku();
        // The last argument is the slot. The sequence puts 7 into slot 0 and 2 into slot 3, clears
        // slot 0 with a 0, then puts 9 into slot 0, which leaves slot 1 empty.
        p.adjustCandidate(3, 3, 7, 0);
        p.adjustCandidate(3, 3, 2, 3);
        p.adjustCandidate(3, 3, 0, 0);
        p.adjustCandidate(3, 3, 9, 0);
        // The same digit again leaves the slot as it is.
        p.adjustCandidate(3, 3, 9, 0);
        assertEquals(9, p.extractDigit(3, 3, 0));
        assertEquals(0, p.extractDigit(3, 3, 1));
        assertEquals(2, p.extractDigit(3, 3, 3));
        // A cell holding notes is stored as a negative working value, so it cannot be mistaken for
        // a placed digit.
        assertTrue(p.working[3][3] < 0);

        // A note on a placed digit replaces it and empties the cell.
        p.setValue(5, 5, 4);
        int remaining = p.remaining;
        // Adding a note to a cell that holds a digit puts one empty cell back into remaining, and
        // the note lands in the slot it was given.
        p.adjustCandidate(5, 5, 3, 1);
        assertEquals(remaining + 1, p.remaining);
        assertEquals(0, p.extractDigit(5, 5, 0));
        assertEquals(3, p.extractDigit(5, 5, 1));
    }

    @Test
    public void hintSearchPicksTheMostConstrainedEmptyCell()
    {
        DancingSudoku p = new DancingSudoku();
        // Digits 1 to 8 fill x 0..7 of row y = 0, which leaves 9 as the only candidate for (8, 0).
        // bestCell encodes a cell as x * 9 + y, so the expected value is 72.
        for (int x = 0; x < 8; x++)
            p.working[x][0] = (short) (x + 1);
        p.findBestCell();
        assertEquals(8 * 9 + 0, p.bestCell);
    }

    @Test
    public void solverAnswersNoneOneOrSeveral()
    {
        DancingSudoku p = new DancingSudoku();
        p.difficulty = 6;
        // Two 4s in row y = 0 make the grid unsolvable, which gives solveState 0.
        p.working[0][0] = 4;
        p.working[5][0] = 4;
        assertEquals(0, solve(p).solveState);

        p = new DancingSudoku();
        p.difficulty = 6;
        p.working[0][0] = 4;
        // A single clue allows many grids, which gives solveState 2; the solver then leaves one
        // valid grid in working, with the clue still in place.
        assertEquals(2, solve(p).solveState);
        assertTrue(validSolution(toInt(p.working), false));
        assertEquals(4, p.working[0][0]);

        DancingSudoku game = new DancingSudoku();
        game.generate(2);
        p = new DancingSudoku();
        // The solver runs with difficulty 7 on the clues of a generated puzzle, and a unique
        // answer must then match the stored solution exactly.
        p.difficulty = 7;
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                p.working[x][y] = (short) game.board[x][y];
        assertEquals(1, solve(p).solveState);
        assertArrayEquals(game.solution, p.solution);
        // A verified custom puzzle keeps the typed digits as its clues.
        assertEquals(game.board[0][0], p.board[0][0]);
    }

    /**
     * Widens the short grid to int, so validSolution can check a working grid.
     */
    static int[][] toInt(short s[][])
    {
        int g[][] = new int[9][9];
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                g[x][y] = s[x][y];
        return g;
    }
}
