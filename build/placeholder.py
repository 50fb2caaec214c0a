#!/usr/bin/env python3
"""Writes a placeholder for missing art: one solid shape (circle, square or ring) of one colour on a
transparent ground, as a small PNG. Usage: placeholder.py out.png RRGGBB [circle|square|ring] [size]"""
import struct, sys, zlib

def png(path, rgb, shape='circle', size=48):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    c = (size - 1) / 2
    rows = []
    for y in range(size):
        row = bytearray([0])
        for x in range(size):
            d = ((x - c) ** 2 + (y - c) ** 2) ** 0.5
            inside = {'circle': d <= c, 'square': True, 'ring': c * 0.6 <= d <= c}[shape]
            row += bytes([r, g, b, 255 if inside else 0])
        rows.append(bytes(row))
    def chunk(t, data):
        return struct.pack('>I', len(data)) + t + data + struct.pack('>I', zlib.crc32(t + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))

if __name__ == '__main__':
    a = sys.argv[1:]
    png(a[0], a[1], a[2] if len(a) > 2 else 'circle', int(a[3]) if len(a) > 3 else 48)
