# STAND-IN for the image feature extractor: python3 image_load.py INPUT OUTPUT.
# The real step takes the activations of a pretrained network (the request's "model" and "layer",
# such as VGG19 block5_pool), which no package served to this machine provides. This stand-in
# keeps the same request and reply: it reads {"sampleNames", "imageMap", "model", "layer"} and
# writes {"data"} with one row per sample, computed from the image itself: its grey levels on an
# 8 x 8 grid, scaled to [0, 1], followed by a 16-bin histogram of each of its red, green and blue
# channels, as fractions of its pixels.
import json
import sys

import numpy as np
from PIL import Image


def features(path):
    image = Image.open(path).convert("RGB")
    grid = np.asarray(image.convert("L").resize((8, 8)), dtype=float).ravel() / 255.0
    pixels = np.asarray(image, dtype=float).reshape(-1, 3)
    hists = [np.histogram(pixels[:, c], bins=16, range=(0, 256))[0] / len(pixels) for c in range(3)]
    return np.concatenate([grid] + hists).tolist()


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        request = json.load(f)
    rows = [features(request["imageMap"][name]) for name in request["sampleNames"]]
    with open(sys.argv[2], "w") as f:
        json.dump({"data": rows}, f)
