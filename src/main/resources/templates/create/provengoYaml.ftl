# Configuration of the project; any key may also be given on the command line (-c key=value).
version: 1
