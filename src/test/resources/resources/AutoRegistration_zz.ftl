Registrazione r6
Benvenuto ${username}, ticket ${validation}.
