(function () {
  var order = document.querySelector('[data-order-id]');
  if (!order) {
    return '{}';
  }
  return JSON.stringify({
    oid: order.getAttribute('data-order-id'),
    amt: order.getAttribute('data-order-amount'),
    items: order.getAttribute('data-order-items')
  });
})()
