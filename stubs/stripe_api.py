# Stand-in for the Stripe REST API, serving the objects in DATA.json.
import csv, io, json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl

data, runs = json.load(open(sys.argv[2])), {}


class Stripe(BaseHTTPRequestHandler):
    def do_GET(self):
        path, _, query = self.path[4:].partition('?')
        q, code = dict(parse_qsl(query)), 200
        parent, _, id = path.rpartition('/')
        account = self.headers['Stripe-Account'] + '/' if self.headers['Stripe-Account'] else ''
        items = data.get(account + (parent if id == 'search' else path))
        if not str(self.headers['Authorization']).startswith('Bearer sk_'):
            code, body = 401, {'error': {'message': 'Invalid API Key'}}
        elif self.command == 'POST':
            form = dict(parse_qsl(self.rfile.read(int(self.headers['Content-Length'])).decode()))
            id = 'frr_%d' % (len(runs) + 1)
            body = runs[id] = {'id': id, 'status': 'pending', 'polls': 0, 'parameters': {k[11:-1]: v for k, v in form.items() if k[:11] == 'parameters['}}
        elif parent == 'reporting/report_runs' and id in runs:
            body, p = runs[id], runs[id]['parameters']
            body['polls'] += 1
            if int(p.get('interval_start', 0)) >= int(p.get('interval_end', 1)):
                body['status'] = 'failed'
            elif body['polls'] > 1:
                body.update(status='succeeded', result={'url': 'http://127.0.0.1:%d/v1/files/%s' % (self.server.server_port, id)})
        elif parent == 'files' and id in runs:
            p, fields, body = runs[id]['parameters'], list(data['balance_transactions'][0]), io.StringIO()
            csv.writer(body).writerows([['balance_transaction_id'] + fields[1:]] + [list(t.values()) for t in data['balance_transactions']
                if int(p.get('interval_start', 0)) <= t['created'] < int(p.get('interval_end', 2 ** 40)) and p.get('payout', t.get('payout')) == t.get('payout')])
            body = body.getvalue()
        elif items is not None:
            start = [o['id'] for o in items].index(q['starting_after']) + 1 if 'starting_after' in q else int(q.get('page', 0))
            if id == 'search':
                terms = re.findall(r'metadata\["(.*?)"\]:"(.*?)"', q['query'])
                items = [o for o in items if all(o.get('metadata', {}).get(k) == v for k, v in terms)]
            end = start + int(q.get('limit', 10))
            body = {'data': items[start:end], 'has_more': end < len(items), 'next_page': str(end) if end < len(items) and id == 'search' else None}
        else:
            body = next((o for o in data.get(account + parent, []) if o['id'] == id), None)
            code, body = (200, body) if body else (404, {'error': {'message': 'No such object: ' + id}})
        self.send_response(code)
        self.end_headers()
        self.wfile.write((body if isinstance(body, str) else json.dumps(body)).encode())

    do_POST = do_GET
    log_message = lambda *args: None


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Stripe)
print(server.server_port, flush=True)
server.serve_forever()
