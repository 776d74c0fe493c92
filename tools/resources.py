#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: the packs bg.dat, sound.dat, res.dat,
font.dat and win.dat, text.dat from tools/text.txt, about.png and ig_new.png. Art is missing, so
pictures are plain colours and sprite frames plain boxes or labels (layout: SpriteSheet.java)."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
NONE = 255


def png(w, h, pixel):
    """pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def plain(w, h, rgb):
    return png(w, h, lambda x, y: rgb + (255,))


def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def sheet(frames=(), anims=(), font=None):
    """frames: (w, h, ox, oy, fill, line, label); anims: lists of (frame, delay, ox, oy);
    font: (face, style, size, step, spacing, colour)."""
    out = bytes([len(frames)])
    for w, h, ox, oy, fill, line, label in frames:
        out += struct.pack('>hhhhBB', w, h, ox, oy, fill, line) + utf(label)
    out += bytes([len(anims)])
    for a in anims:
        out += bytes([len(a)]) + b''.join(struct.pack('>BBbbB', f, d, ox, oy, 0) for f, d, ox, oy in a)
    return out + (bytes([1]) + struct.pack('>BBBBbB', *font) if font else bytes([0]))


BLANK = (0, 0, 0, 0, NONE, NONE, '')


def icons():
    f = [BLANK] * 79

    def box(i, w, h, ox, oy, fill, line, label=''):
        f[i] = (w, h, ox, oy, fill, line, label)
    box(0, 23, 23, 0, 0, NONE, 20)                  # cursor
    box(5, 25, 25, -1, -1, NONE, 20)                # cursor, outer
    box(6, 23, 23, 0, 0, NONE, 12)                  # cursor while choosing a digit
    box(7, 25, 25, -1, -1, NONE, 12)
    box(8, 23, 23, 0, 0, NONE, 8)                   # refused: fixed cell
    box(9, 200, 20, -100, -10, NONE, 16)            # title menu selection
    for k in range(4):                              # note slots 0-3
        box(10 + k, 11, 11, (k % 2) * 12, (k // 2) * 12, NONE, 12)
    for i, label in ((1, '^'), (2, '>'), (3, 'v'), (4, '<')):
        box(i, 23, 23, 0, 0, NONE, 20, label)       # cursor moving; 3 also marks "more" in a box
    box(33, 23, 23, 0, 0, NONE, 20)                 # tutorial cell marker
    box(34, 25, 25, -1, -1, NONE, 20)
    box(35, 32, 16, -14, -16, 18, 0, 'Menu')
    for i in (60, 61, 62):
        box(i, 40, 12, -20, 15, NONE, 0, '<    >')
    box(67, 10, 14, -10, -14, 18, 0, '*')
    box(68, 30, 14, 0, -1, NONE, 8, 'Hint')
    box(69, 30, 14, 0, -1, NONE, 8, 'Pen')
    box(70, 36, 14, 0, -1, NONE, 8, 'Clear')
    box(71, 30, 14, 0, -1, 12, 0, 'Note')
    box(72, 34, 14, -22, -2, NONE, 8, 'Undo')
    box(73, 34, 14, -22, -2, NONE, 8, 'Redo')
    box(74, 44, 14, -22, 0, 20, 0, 'Locked')
    box(75, 60, 20, -19, 0, 20, 0, 'Locked')
    box(76, 36, 16, -36, -18, 18, 0, 'Back')
    box(78, 30, 16, -14, -16, 18, 0, 'OK')
    still = [(0, 0, 0, 0)]
    anims = [still] * 28
    anims[0] = [(0, 4, 0, 0), (5, 4, 0, 0)]
    anims[9] = anims[10] = [(5, 2, 0, 0), (0, 2, 0, 0)]
    anims[11] = [(8, 2, 0, 0), (0, 2, 0, 0), (8, 2, 0, 0)]
    anims[12] = anims[16] = [(6, 4, 0, 0), (7, 4, 0, 0)]
    anims[18] = [(9, 0, 0, 0)]
    for k in range(4):
        anims[20 + k] = [(10 + k, 4, 0, 0), (6, 4, 0, 0)]
        anims[24 + k] = [(10 + k, 4, 0, 0), (7, 4, 0, 0)]
    return sheet(f, anims)


def midi(notes):
    track = b''
    for n in notes:
        track += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(period, count):
    data = bytes((200 if (i // period) % 2 else 56) for i in range(count))
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def font(face, style, size, step, colour):
    return sheet(font=(face, style, size, step, 0, colour))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    tints = [(232, 240, 250), (250, 244, 222), (236, 250, 232), (250, 236, 236), (240, 236, 250), (252, 248, 236),
             (228, 244, 244), (244, 244, 244), (250, 240, 228), (236, 240, 224), (232, 232, 250), (248, 232, 244)]
    write('bg.dat', pack([plain(240, 320, t) for t in tints]))
    write('sound.dat', pack([midi(n) for n in ([72, 76, 79, 84], [60, 64, 67, 64, 60, 67], [74, 77], [76, 79],
                                               [67, 72, 76, 79, 84], [72, 79], [48, 45], [40, 38])]
                            + [wav(8, 800), wav(14, 600)]))
    frame = lambda x, y: (64, 64, 64, 255) if min(x, y, 74 - x, 74 - y) < 2 or x in (25, 49) or y in (25, 49) else (0, 0, 0, 0)
    splash = sheet([(100, 40, -50, -20, 18, NONE, '')], [[(0, 1, 0, 0)] * 44 + [(0, 0, 0, 0)]])
    title = sheet([(140, 40, -70, -120, 18, 0, 'SUDOKU')], [[(0, 0, 0, 0)]])
    overlay = sheet([BLANK], [[(0, 0, 0, 0)]] * 8)
    write('res.dat', pack([splash, font(0, 0, 0, 8, 0), png(75, 75, frame), plain(240, 320, (11, 58, 72)), title,
                           font(0, 0, 8, 7, 11), font(0, 1, 8, 7, 8), font(0, 0, 8, 7, 8), icons(), overlay]))
    write('font.dat', pack([font(face, style, 16, 9, 0) for style in (1, 0) for face in (0, 64, 32)]))
    write('win.dat', pack([sheet([(120, 24, -60, -12, 16, NONE, ''), (120, 24, -60, -12, 12, NONE, '')],
                                 [[(0, 5, 0, 0), (1, 5, 0, 0)]])]))
    write('about.png', plain(240, 320, (32, 48, 64)))
    write('ig_new.png', plain(32, 16, (247, 134, 49)))
    with open(os.path.join(HERE, 'text.txt'), encoding='utf-8') as f:
        texts = f.read().split('\n')[:-1]
    write('text.dat', bytes([len(texts)]) + b''.join(utf(t) for t in texts))


main()
