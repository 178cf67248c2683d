// Stand-in for the two Google services that Main talks to, for runs and tests on this machine:
// the Firebase Realtime Database (the npm package firebase-server, REST API on) on PORT, and a
// plain Google sign-in stand-in on PORT+1 that hands out the database's admin secret as the
// access token. It writes stubs/service-account.json for Main to sign in with.
// Usage: node stubs/server.js PORT [RULES_FILE]
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const FirebaseServer = require('firebase-server');

const port = Number(process.argv[2]);
const rulesFile = process.argv[3];
const secret = crypto.randomBytes(24).toString('hex');

const database = new FirebaseServer({port: port, rest: true});
database.setAuthSecret(secret);
if (rulesFile) database.setRules(JSON.parse(fs.readFileSync(rulesFile, 'utf8')));

http.createServer((request, response) => {
    response.writeHead(200, {'Content-Type': 'application/json'});
    response.end(JSON.stringify({access_token: secret, token_type: 'Bearer', expires_in: 3600}));
}).listen(port + 1);

const {privateKey} = crypto.generateKeyPairSync('rsa', {
    modulusLength: 2048,
    privateKeyEncoding: {type: 'pkcs8', format: 'pem'},
    publicKeyEncoding: {type: 'spki', format: 'pem'},
});
fs.writeFileSync(path.join(__dirname, 'service-account.json'), JSON.stringify({
    type: 'service_account',
    project_id: 'stand-in',
    private_key_id: crypto.randomBytes(20).toString('hex'),
    private_key: privateKey,
    client_email: 'stand-in@stand-in.iam.gserviceaccount.com',
    client_id: '1',
    token_uri: 'http://localhost:' + (port + 1) + '/token',
}, null, 2));
console.log('database on port ' + port + ', sign-in on port ' + (port + 1));
