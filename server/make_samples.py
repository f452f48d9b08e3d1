#!/usr/bin/env python3
"""Writes the sample pictures the viewer is tried on, as binary PPM files.

flat.ppm    2400x1600  zoom view: red grows left to right, green top to bottom,
                       black grid lines every 200 pixels
object.ppm  1920x360   object view: a sheet of 8 x 2 frames, 240x180 each; a hand
                       turns 45 degrees a frame, the second row is blue
pano.ppm    2048x1024  panorama: hue by longitude, light sky above the horizon,
                       dark ground below, grid lines every 30 degrees
hotspot.ppm 24x24      a hotspot picture: red with a white edge
"""
import colorsys, math, sys


def write(name, width, height, pixel):
    with open(name, "wb") as out:
        out.write(b"P6 %d %d 255\n" % (width, height))
        for y in range(height):
            out.write(bytes(c for x in range(width) for c in pixel(x, y)))


def flat(x, y):
    if x % 200 < 2 or y % 200 < 2:
        return (0, 0, 0)
    return (x * 255 // 2399, y * 255 // 1599, 128)


def frame(x, y):
    n = (y // 180) * 8 + x // 240
    fx, fy = x % 240 - 120, y % 180 - 90
    angle = math.radians(45 * (n % 8))
    along = fx * math.cos(angle) + fy * math.sin(angle)
    across = -fx * math.sin(angle) + fy * math.cos(angle)
    if 0 <= along <= 80 and abs(across) <= 6:
        return (220, 30, 30)
    if fx * fx + fy * fy <= 100:
        return (0, 0, 0)
    return (230, 230, 230) if n < 8 else (150, 180, 240)


def pano(x, y):
    if x % 171 < 2 or y % 171 < 2:
        return (0, 0, 0)
    r, g, b = colorsys.hsv_to_rgb(x / 2048.0, 0.8, 0.9 if y < 512 else 0.45)
    return (int(r * 255), int(g * 255), int(b * 255))


def hotspot(x, y):
    return (255, 255, 255) if x in (0, 23) or y in (0, 23) else (220, 0, 0)


if __name__ == "__main__":
    folder = sys.argv[1] if len(sys.argv) > 1 else "."
    write(folder + "/flat.ppm", 2400, 1600, flat)
    write(folder + "/object.ppm", 1920, 360, frame)
    write(folder + "/pano.ppm", 2048, 1024, pano)
    write(folder + "/hotspot.ppm", 24, 24, hotspot)
