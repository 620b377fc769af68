<!-- Stand-in server sample page. -->
<html><head><title>Welcome</title></head><body><h1>Welcome, member</h1></body></html>
