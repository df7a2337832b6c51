Public domain (CC0)
https://creativecommons.org/publicdomain/zero/1.0/
