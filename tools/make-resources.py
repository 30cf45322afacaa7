#!/usr/bin/env python3
# make-resources.py: writes the resource files GameCanvas reads into src/main/resources/,
# in the layouts its readers parse. Standard library only.
# Everything it writes is a PLACEHOLDER: the art is plain blank rectangles of the
# right sizes, every string is its language code plus its id number, the sounds
# are silent MIDI files and the levels are simple made-up layouts.
# Usage: python3 tools/make-resources.py   (all numbers little-endian)
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
WHITE, GREY, YELLOW = 0xFFFFFFFF, 0xFF707070, 0xFFFFFF00


def pack(entries):
    """Pack container: u16 N, N x u32 offsets (off[0]=0, last = data length), data."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries)


def sprite(mods, frames, anims=(), pals=((0, 0),), font=None):
    """mods: [(w, h)]; frames: [[(module, dx, dy)]]; anims: [[frame]];
    pals: [[0xAARRGGBB]] (colour 0 fill, 1 outline); font: (lineHeight, padX, padY)."""
    b = struct.pack('<IH', 0, len(mods)) + b''.join(struct.pack('BB', w, h) for w, h in mods)
    b += struct.pack('<H', len(frames))
    for parts in frames:
        b += struct.pack('B', len(parts)) + b''.join(struct.pack('<Hhh', *p) for p in parts)
    b += struct.pack('<H', len(anims))
    for a in anims:
        b += struct.pack('<B%dH' % len(a), len(a), *a)
    b += struct.pack('BB', len(pals), len(pals[0]))
    b += b''.join(struct.pack('<I', c) for p in pals for c in p)
    if font:  # isFont, lineHeight, padX, padY, firstChar 32, 96 glyphs of advance 5
        return b + bytes([1, font[0], font[1], font[2], 32, 96] + [5] * 96)
    return b + b'\0'


def centred(w, h):
    return (w, h, -(w // 2), -(h // 2))


def ph(size=(15, 15), off=None, pal0=(0, 0), extra=None, anims=None, pals=None):
    """Uniform placeholder: one module (centred unless off is given) in all 32 frames,
    8 anims of 8 steps, 16 palettes x 2 colours (transparent except palette 0 = pal0).
    extra: {frame: (w, h, dx, dy) or a list of them} gives those frames their own modules."""
    dx, dy = off if off else (-(size[0] // 2), -(size[1] // 2))
    mods, frames = [size], [[(0, dx, dy)] for _ in range(32)]
    for f, parts in sorted((extra or {}).items()):
        frames[f] = []
        for w, h, x, y in parts if isinstance(parts, list) else [parts]:
            mods.append((w, h))
            frames[f].append((len(mods) - 1, x, y))
    return sprite(mods, frames, anims or [list(range(8))] * 8,
                  pals or [list(pal0)] + [[0, 0]] * 15)


def font(line_height, pad_x=1, pad_y=1):
    colours = {4: 0xFFD0D0D0, 5: YELLOW, 6: 0xFF808080, 7: 0xFFA0A060, 9: YELLOW, 10: 0xFFFFE060,
               11: 0xFF404040}  # 11: on the white wait band
    return sprite([], [], [], [[0, colours.get(i, WHITE)] for i in range(16)],
                  (line_height, pad_x, pad_y))


def loader_pack():
    """/p: 0..37 sprites[0..37], 38 textRenderer, 39 titleFont, 40 scoreFont,
    41 arrowSprite, 42 effectSprite, 43 howToPlayData (help animation pages)."""
    s = [ph() for _ in range(38)]
    s[0] = ph((128, 105), (0, 0))                          # menu banner
    s[1] = ph((128, 130), (0, 0), (0xFF203048, 0))         # full background
    s[6] = s[7] = ph((130, 9), (0, 0))                     # bottom strips
    s[9] = ph((128, 105), (0, 0), (0xFF304060, 0))         # world map picture
    s[20] = ph(anims=[list(range(24))] + [list(range(8))] * 7)  # 24-tick stage intro
    s[21] = ph(extra={f: centred(8, 7) for f in range(20, 25)})  # soft-key icons
    s[26] = ph(extra={f: centred(9, 9) for f in range(5)}, pal0=(0, WHITE))
    s[10] = ph(pals=[[0, WHITE]] * 4 + [[0, 0xFF60E060]] * 4 + [[0, 0]] * 8)  # level icons
    s[11] = ph((9, 5), pals=[[0, YELLOW]] * 4 + [[0, 0]] * 12)  # ratings
    s[22] = ph((13, 13), pal0=(0xFF909090, WHITE))        # blocker
    s[25] = ph((13, 13), pal0=(0xFF805030, 0))            # face-down card
    # Cells, baked at their top-left: 3 a cell with a layer, 4 a cleared cell, 11 a found card
    s[27] = ph((5, 5), pal0=(WHITE, 0))                   # menu cursor
    s[28] = ph(pal0=(0, 0xFF506080), extra={3: [(15, 15, 0, 0), (9, 9, 3, 3)],
                                            4: (15, 15, 0, 0), 11: (15, 15, 0, 0)})
    tiles = [0xFFD03030, 0xFF30B040, 0xFF3050E0, 0xFFE0D030, 0xFFC040C0, 0xFF30C0D0]
    for k, c in enumerate(tiles):
        s[32 + k] = ph((13, 13), pal0=(c, 0))
    arrows = ph(extra={0: (7, 7, -7, -7), 1: centred(5, 7), 2: centred(5, 7),
                       10: centred(17, 17), 11: (15, 15, 0, 0),
                       19: centred(5, 5), 25: centred(5, 5)},
                anims=[[10] * 8, [11] * 8] + [list(range(8))] * 6,
                pals=[[0, WHITE], [0, YELLOW]] + [[0, 0]] * 14)
    help_pages = bytes(b & 0xFF for b in [1, 0, 0, 0, 0, 2, 1, 0, -50, 0, 2, 0, 50, 0])
    # Effects: anim 0 the line item's mark, 2 the item's, 3 a sparkle
    effects = ph((3, 3), pal0=(0, WHITE), extra=dict([(f, centred(9, 3)) for f in range(8)] +
                                                      [(f, centred(5, 5)) for f in range(8, 16)]),
                 anims=[list(range(8)), list(range(8)), list(range(8, 16))] + [list(range(16, 24))] * 5)
    return pack(s + [font(8, 3, 2), font(9), font(7), arrows, effects, help_pages])


# World map floors 0..7: centres relative to the map origin (1,16).
FLOORS = list(zip([18, 50, 82, 110, 110, 82, 50, 18], [24, 24, 24, 24, 70, 70, 70, 70]))


def map_overlay():
    """sprites[38]: frames 1..8 floor icons, 9..15 paths, 16 marker; palettes open/locked/selected."""
    frames = [[(1, -1, -1)]]
    frames += [[(0, x - 6, y - 6)] for x, y in FLOORS]
    for (x0, y0), (x1, y1) in zip(FLOORS, FLOORS[1:]):
        frames.append([(1, (x0 + x1) // 2 - 1, (y0 + y1) // 2 - 1)])
    frames.append([(2, -3, -3)])
    return sprite([(12, 12), (3, 3), (7, 7)], frames, [[16]],
                  [[0, WHITE], [0, 0xFF707070], [0, YELLOW]])


def strings(code):
    out = b''
    for k in range(361):
        text = code + str(k) + (' *' if k in (141, 145) else '')
        out += text.encode('ascii') + b'\0'
    return out


def silent_midi():
    track = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,    # tempo 500000 us per quarter
                   0x60, 0xFF, 0x2F, 0])                  # 96 ticks later: end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(track)) + track)


def d8_level(n):
    """8x7, 6 kinds: collectibles 0..4 once each plus one or two specials."""
    cells = [255] * 56
    spots = [(5 + 3 * n + 13 * k) % 56 for k in range(7)]  # 13 is coprime with 56: distinct
    for k in range(5):
        cells[spots[k]] = k
    first = [5, 6, 7, 20][n % 4]
    cells[spots[5]] = first
    if n % 2:
        cells[spots[6]] = 5 if first == 20 else 20
    return bytes([8, 7, 6] + cells)


def d7_level(n):
    """Stacked row pairs [A A B / B B A] at the bottom, 25 (empty) above.
    Swapping a pair's right-hand column clears both of its rows."""
    pairs, blocks = 1 + n // 4, 2 - n % 2
    w, h = 3 * blocks, 2 * pairs + 1
    rows = [[25] * w for _ in range(h - 2 * pairs)]
    for p in reversed(range(pairs)):
        top, bottom = [], []
        for c in range(blocks):
            a = (2 * p + 3 * c + n) % 6  # n shifts the kinds per level
            b = (a + 1) % 6 if c == 0 else (a + 5) % 6
            top += [a, a, b]
            bottom += [b, b, a]
        rows += [top, bottom]
    return bytes([w, h] + [v for r in rows for v in r])


def picture(w, h):
    """Memory picture: w*h 15x15 tiles, row-major; frame 0 = all tiles from the origin."""
    parts = [(k, 15 * (k % w), 15 * (k // w)) for k in range(w * h)]
    return sprite([(15, 15)] * (w * h), [parts], [[0]], [[0xFF806040, 0xFFC0A080]])


def png(w, h, grey=0x80):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data +
                struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b''.join(b'\0' + bytes([grey]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    files = {
        'p': loader_pack(),
        's': pack([e for code in ['en', 'fr', 'es', 'de', 'it', 'pt']
                   for e in (strings(code), b'', map_overlay())]),
        'snd': pack([silent_midi()] * 9),
        'd8': pack([d8_level(n) for n in range(11)]),
        'd7': pack([d7_level(n) for n in range(12)]),
        'a': pack([sprite([(5, 9)], [[(0, -2, -4)]] * 2, [[0, 1]], [[0, WHITE]])] +
                  [sprite([(60, 40)], [[(0, -30, -20)]], [[0]], [[0, WHITE]])] * 3),
        'g': png(60, 40),
    }
    sizes = {1: (4, 4), 3: (4, 6), 5: (6, 6), 7: (6, 6)}
    for i in range(8):
        pic = picture(*sizes[i]) if i in sizes else \
            sprite([(90, 60)], [[(0, 0, 0)]], [[0]], [[0xFF406080, 0]])
        files['i%d' % i] = pack([pic])
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-4s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
