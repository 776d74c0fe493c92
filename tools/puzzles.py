#!/usr/bin/env python3
"""Writes src/main/resources/sol9.dat (records 0-499 play puzzles, 500 the tutorial, 501 the options
preview) and x.dat (50 puzzles for difficulty 4: both main diagonals also hold 1..9), the same on
every run, and checks them. A record is 81 bytes, byte k = cell (x = k % 9, y = k / 9): 1..9 a given,
0x80 | digit a cell hidden at start with its answer; record 501 holds preview values (0 = empty)."""
import os
import random

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
rng = random.Random(2009)


def make_units(diag):
    u = [[y * 9 + x for x in range(9)] for y in range(9)] + [[y * 9 + x for y in range(9)] for x in range(9)]
    u += [[(b // 3 * 3 + i // 3) * 9 + b % 3 * 3 + i % 3 for i in range(9)] for b in range(9)]
    return u + [[i * 10 for i in range(9)], [i * 8 + 8 for i in range(9)]] if diag else u


UNITS = {d: make_units(d) for d in (False, True)}
CELL_UNITS = {d: [[i for i, u in enumerate(UNITS[d]) if k in u] for k in range(81)] for d in (False, True)}
BITS = [bin(m).count('1') for m in range(1024)]


def solve(grid, diag, limit=2, order=None):
    """Counts the solutions of grid (0 = empty) up to limit; returns (count, first solution)."""
    cu, g, found, used = CELL_UNITS[diag], list(grid), [], [0] * len(UNITS[diag])
    for k, v in enumerate(g):
        for u in cu[k] if v else ():
            used[u] |= 1 << v
    empty = [k for k in range(81) if not g[k]]

    def rec():
        best, bm, bc = -1, 0, 10
        for k in empty:
            if not g[k]:
                m = 0x3FE
                for u in cu[k]:
                    m &= ~used[u]
                if BITS[m] < bc:
                    best, bm, bc = k, m, BITS[m]
                    if bc <= 1:
                        break
        if best < 0:
            return found.append(list(g)) or 1
        digits = [d for d in range(1, 10) if bm >> d & 1]
        if order:
            order.shuffle(digits)
        total = 0
        for d in digits:
            g[best] = d
            for u in cu[best]:
                used[u] |= 1 << d
            total += rec()
            for u in cu[best]:
                used[u] &= ~(1 << d)
            g[best] = 0
            if total >= limit:
                break
        return total
    return rec(), (found[0] if found else None)


def singles(grid):
    """True when naked and hidden singles alone solve grid (classic rules)."""
    g, units = list(grid), UNITS[False]
    while 0 in g:
        cand = {k: set(range(1, 10)) - {g[p] for u in CELL_UNITS[False][k] for p in units[u]} for k in range(81) if not g[k]}
        place = {k: c.pop() for k, c in cand.items() if len(c) == 1}
        for u in units:
            for d in range(1, 10):
                spots = [k for k in u if d in cand.get(k, ())]
                if len(spots) == 1:
                    place[spots[0]] = d
        if not place:
            return False
        for k, d in place.items():
            g[k] = d
    return True


def make(sol, diag, target, keep=(), hide=(), ok=lambda g: True):
    """Hides cells of sol in random order while the rest has one solution, down to target givens."""
    g = [0 if k in hide else v for k, v in enumerate(sol)]
    cells = [k for k in range(81) if k not in keep and k not in hide]
    rng.shuffle(cells)
    for k in cells:
        if 81 - g.count(0) <= target:
            break
        g[k] = 0
        if solve(g, diag)[0] != 1 or not ok(g):
            g[k] = sol[k]
    return bytes(v if v else 0x80 | s for v, s in zip(g, sol))


def play(diag, lo, hi):
    while True:
        rec = make(solve([0] * 81, diag, 1, rng)[1], diag, rng.randint(lo, hi))
        if sum(b < 0x80 for b in rec) <= hi:
            return rec


def tutorial():
    """Box 0 hides (0,0), (0,1) = 9, (1,2) = 2, (2,2) = 1 and shows (1,0) (2,0) (1,1) (2,1) (0,2).
    Also given: the 1s of rows 0 and 1 and of column 1, the 2 of column 0, the 9 of row 0."""
    base = solve([0] * 81, False, 1, rng)[1]
    perm = {base[20]: 1, base[19]: 2, base[9]: 9}
    perm.update(zip([d for d in range(1, 10) if d not in perm], range(3, 9)))
    sol = [perm[v] for v in base]
    keep = {1, 2, 10, 11, 18, sol.index(1), sol.index(1, 9), sol[1::9].index(1) * 9 + 1, sol[::9].index(2) * 9,
            sol.index(9)}
    return make(sol, False, 30, keep, {0, 9, 19, 20}, singles)


def check(rec, diag, lo, hi):
    sol, giv = [b & 0x1F for b in rec], [0 if b & 0x80 else b for b in rec]
    assert all(sorted(sol[k] for k in u) == list(range(1, 10)) for u in UNITS[diag])
    assert solve(giv, diag) == (1, sol) and lo <= 81 - giv.count(0) <= hi
    return giv, sol


def main():
    sol9 = [play(False, 24, 30) for _ in range(500)] + [tutorial()]
    hidden = [k for k in range(81) if sol9[0][k] & 0x80]
    rng.shuffle(hidden)
    preview = [b if b < 0x80 else 0 for b in sol9[0]]
    for n, k in enumerate(hidden[:15]):
        answer = sol9[0][k] & 0x1F
        preview[k] = answer if n < 12 else rng.choice([d for d in range(1, 10) if d != answer])
    sol9.append(bytes(preview))
    xdat = [play(True, 26, 30) for _ in range(50)]
    os.makedirs(RES, exist_ok=True)
    for name, recs in (('sol9.dat', sol9), ('x.dat', xdat)):
        with open(os.path.join(RES, name), 'wb') as f:
            f.write(b''.join(recs))
    # Read the files back and check every record.
    data, xdata = [open(os.path.join(RES, name), 'rb').read() for name in ('sol9.dat', 'x.dat')]
    assert len(data) == 502 * 81 and len(xdata) == 50 * 81
    counts = [check(d[i:i + 81], d is xdata, 24, 30)[0].count(0) for d in (data[:500 * 81], xdata)
              for i in range(0, len(d), 81)]
    giv, sol = check(data[500 * 81:501 * 81], False, 24, 36)
    assert [sol[k] for k in (20, 19, 9)] == [1, 2, 9] and singles(giv)
    assert all(giv[k] for k in (1, 2, 10, 11, 18)) and not any(giv[k] for k in (0, 9, 19, 20))
    assert 1 in giv[3:9] and 1 in giv[12:18] and 1 in giv[28::9] and 2 in giv[27::9] and 9 in giv[3:9]
    pre = data[501 * 81:]
    assert all(0 <= pre[k] <= 9 and (data[k] & 0x80 or pre[k] == data[k]) for k in range(81))
    print('givens: play %d-%d, x %d-%d; tutorial (record 500), answer at (0,0) = %d:'
          % (81 - max(counts[:500]), 81 - min(counts[:500]), 81 - max(counts[500:]), 81 - min(counts[500:]), sol[0]))
    print('\n'.join(' '.join(str(v or '.') for v in giv[y:y + 9]) + '    ' + ''.join(map(str, sol[y:y + 9]))
                    for y in range(0, 81, 9)))


if __name__ == '__main__':
    main()
