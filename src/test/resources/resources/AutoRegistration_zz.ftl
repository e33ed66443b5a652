Registrazione
Benvenuto ${username}, ticket ${validation}.
