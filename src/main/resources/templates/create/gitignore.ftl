products/
