Your registration
Welcome ${username},
your password is ${password}.
Your validation ticket is ${validation}.
