<!-- Stand-in server sample page. -->
<html><head><title>Messages</title></head><body><h1>Messages</h1><p>You have new messages.</p></body></html>
