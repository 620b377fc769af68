N:blue:none:1
