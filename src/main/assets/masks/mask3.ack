CC BY 4.0
Face28
Mask 3
https://creativecommons.org/licenses/by/4.0/
