# Stand-in for the softImpute package: only softImpute() and complete(), as the library calls them.

# Fits a rank-limited soft-thresholded SVD to the observed entries of x (NA where missing),
# repeating SVDs of x with its missing entries taken from the current fit until the fit settles.
softImpute <- function(x, rank, lambda = 0, type = "svd", thresh = 1e-05, maxit = 100) {
  miss <- is.na(x)
  z <- matrix(0, nrow(x), ncol(x))
  k <- min(rank, nrow(x), ncol(x))
  for (i in seq_len(maxit)) {
    s <- svd(ifelse(miss, z, x), nu = k, nv = k)
    d <- pmax(s$d[seq_len(k)] - lambda, 0)
    fit <- s$u %*% (d * t(s$v))
    done <- sum((fit - z)^2) <= thresh * max(sum(z^2), 1e-12)
    z <- fit
    if (done) break
  }
  list(u = s$u, d = d, v = s$v)
}

# Fills the NA entries of each row of x from the fitted factors: the row's observed entries give
# its coordinates on the rows of diag(d) t(v) by least squares, so x may hold new samples.
complete <- function(x, object) {
  b <- object$d * t(as.matrix(object$v))
  for (i in which(rowSums(is.na(x)) > 0)) {
    m <- is.na(x[i, ])
    bo <- b[, !m, drop = FALSE]
    a <- solve(bo %*% t(bo) + 1e-8 * diag(nrow(b)), bo %*% x[i, !m])
    x[i, m] <- t(a) %*% b[, m, drop = FALSE]
  }
  x
}
