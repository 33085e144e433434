# Runs the library's Python commands: python3 python_preprocessor.py INPUT OUTPUT.
# INPUT is a JSON command. PREP_FIT fits an imputer (missforest, ppca or softimpute) on a dataset
# given one row per variable and writes the fitted instance, pickled, to OUTPUT. PREP_TRANSFORM
# loads such an instance from bytesPth, imputes a dataset of the same variables and writes
# {"data", "names", "vmaps"} to OUTPUT. MODEL_PREDICT loads a pickled scikit-learn style model from
# bytesPth and writes {"data"}: class probabilities or predicted values, one per sample.
import json
import pickle
import sys

import numpy as np
from sklearn.ensemble import RandomForestClassifier, RandomForestRegressor


def as_matrix(variables):
    """Samples as rows, variables as columns; the "NaN" strings that Jackson writes become nan."""
    return np.array(variables, dtype=float).T


def positive_or_none(value):
    return None if value is None or int(value) <= 0 else int(value)


class MissForest:
    """Random-forest imputation: each variable with missing values is predicted from the others."""

    def __init__(self, params, categorical):
        self.params = params
        self.categorical = categorical

    def forest(self, j):
        p = self.params
        kind = RandomForestClassifier if j in self.categorical else RandomForestRegressor
        return kind(n_estimators=int(p.get("n_estimators", 100)), min_samples_split=int(p.get("min_samples_split", 2)),
                    min_samples_leaf=int(p.get("min_samples_leaf", 1)), max_depth=positive_or_none(p.get("max_depth")),
                    max_leaf_nodes=positive_or_none(p.get("max_leaf_nodes")), random_state=1)

    def initial(self, x):
        self.fill = np.zeros(x.shape[1])
        for j in range(x.shape[1]):
            observed = x[~np.isnan(x[:, j]), j]
            if observed.size == 0:
                continue
            if j in self.categorical:
                values, counts = np.unique(observed, return_counts=True)
                self.fill[j] = values[np.argmax(counts)]
            else:
                self.fill[j] = observed.mean()

    def fit(self, x):
        self.initial(x)
        missing = np.isnan(x).sum(axis=0)
        order = sorted((j for j in range(x.shape[1]) if missing[j] > 0), key=lambda j: missing[j],
                       reverse=bool(self.params.get("decreasing", False)))
        self.models = {}
        filled = self.impute(x, order, fit=True)
        self.order = order
        return filled

    def impute(self, x, order, fit=False):
        mask = np.isnan(x)
        filled = np.where(mask, self.fill, x)
        previous = None
        for _ in range(int(self.params.get("max_iter", 10))):
            before = filled.copy()
            for j in order:
                rows = mask[:, j]
                if not rows.any() or x.shape[1] == 1:
                    continue
                others = np.delete(filled, j, axis=1)
                if fit:
                    self.models[j] = self.forest(j).fit(others[~rows], filled[~rows, j])
                filled[rows, j] = self.models[j].predict(others[rows])
            change = np.sum((filled - before) ** 2) / max(np.sum(filled ** 2), 1e-12)
            if previous is not None and change >= previous:
                break
            previous = change
        return filled

    def transform(self, x):
        return self.impute(x, [j for j in self.order if j in self.models])


class PPCA:
    """Probabilistic PCA fitted by EM on the observed entries; missing entries get their posterior mean."""

    def __init__(self, params, categorical):
        self.k = int(params.get("nPcs", 2))

    def fit(self, x, iterations=200):
        n, p = x.shape
        k = max(1, min(self.k, p))
        mask = np.isnan(x)
        self.mu = np.where(np.all(mask, axis=0), 0.0, np.nanmean(np.where(mask, np.nan, x), axis=0))
        filled = np.where(mask, self.mu, x)
        for _ in range(iterations):
            self.mu = filled.mean(axis=0)
            centred = filled - self.mu
            u, s, vt = np.linalg.svd(centred, full_matrices=False)
            eig = s ** 2 / n
            self.sigma2 = max(eig[k:].mean() if p > k else 1e-6, 1e-6)
            self.w = vt[:k].T * np.sqrt(np.maximum(eig[:k] - self.sigma2, 0.0))
            new = self.transform(x)
            if np.allclose(new, filled, atol=1e-8):
                break
            filled = new
        return new

    def transform(self, x):
        out = x.copy()
        for i, row in enumerate(x):
            miss = np.isnan(row)
            if not miss.any():
                continue
            wo = self.w[~miss]
            m = wo.T @ wo + self.sigma2 * np.eye(self.w.shape[1])
            z = np.linalg.solve(m, wo.T @ (row[~miss] - self.mu[~miss]))
            out[i, miss] = self.mu[miss] + self.w[miss] @ z
        return out


class SoftImpute:
    """Nuclear-norm regularised low-rank completion: soft-thresholded SVDs of the filled matrix."""

    def __init__(self, params, categorical):
        self.k = int(params.get("nPcs", 2))
        self.lam = float(params.get("lambda", 0.0))

    def fit(self, x, iterations=200):
        mask = np.isnan(x)
        self.mu = np.where(np.all(mask, axis=0), 0.0, np.nanmean(np.where(mask, np.nan, x), axis=0))
        observed = np.where(mask, 0.0, x - self.mu)
        z = np.zeros_like(observed)
        for _ in range(iterations):
            u, s, vt = np.linalg.svd(np.where(mask, z, observed), full_matrices=False)
            s = np.maximum(s[:self.k] - self.lam, 0.0)
            new = (u[:, :self.k] * s) @ vt[:self.k]
            done = np.sum((new - z) ** 2) <= 1e-10 * max(np.sum(z ** 2), 1e-12)
            z = new
            if done:
                break
        self.basis = s[:, None] * vt[:self.k]
        return np.where(mask, z + self.mu, x)

    def transform(self, x):
        out = x.copy()
        k = self.basis.shape[0]
        for i, row in enumerate(x):
            miss = np.isnan(row)
            if not miss.any():
                continue
            b = self.basis[:, ~miss]
            a = np.linalg.solve(b @ b.T + max(self.lam, 1e-8) * np.eye(k), b @ (row[~miss] - self.mu[~miss]))
            out[i, miss] = self.mu[miss] + a @ self.basis[:, miss]
        return out


ALGORITHMS = {"missforest": MissForest, "ppca": PPCA, "softimpute": SoftImpute}


def to_codes(x, names, vmaps):
    """Imputed categorical codes are rounded into their categories."""
    for j, name in enumerate(names):
        if name in vmaps:
            x[:, j] = np.clip(np.rint(x[:, j]), 0, len(vmaps[name]) - 1)
    return x


def json_values(matrix):
    return [[v if np.isfinite(v) else "NaN" for v in row] for row in matrix.tolist()]


def prep_fit(cmd):
    names, vmaps = cmd["names"], cmd.get("vmaps") or {}
    categorical = {j for j, name in enumerate(names) if name in vmaps}
    algorithm = ALGORITHMS[cmd["alg_name"]](cmd.get("parameters") or {}, categorical)
    algorithm.fit(as_matrix(cmd["dataset"]))
    return pickle.dumps({"algorithm": algorithm, "names": names, "vmaps": vmaps})


def prep_transform(cmd):
    with open(cmd["bytesPth"], "rb") as f:
        fitted = pickle.load(f)
    x = as_matrix(cmd["dataset"])
    if list(cmd["names"]) != list(fitted["names"]):
        raise ValueError("variables %s differ from the fitted %s" % (cmd["names"], fitted["names"]))
    x = to_codes(fitted["algorithm"].transform(x), fitted["names"], fitted["vmaps"])
    return json.dumps({"data": json_values(x.T), "names": fitted["names"], "vmaps": fitted["vmaps"]}).encode()


def model_predict(cmd):
    with open(cmd["bytesPth"], "rb") as f:
        model = pickle.load(f)
    x = np.array(cmd["dataset"], dtype=float)
    if cmd["model_type"] == "classifier":
        data = json_values(model.predict_proba(x))
    else:
        data = json_values(np.asarray(model.predict(x), dtype=float)[None, :])[0]
    return json.dumps({"data": data}).encode()


COMMANDS = {"PREP_FIT": prep_fit, "PREP_TRANSFORM": prep_transform, "MODEL_PREDICT": model_predict}

if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        command = json.load(f)
    result = COMMANDS[command["command"]](command)
    with open(sys.argv[2], "wb") as f:
        f.write(result)
