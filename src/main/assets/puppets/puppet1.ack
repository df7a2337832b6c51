CC BY 4.0
Face28
Puppet 1
https://creativecommons.org/licenses/by/4.0/
